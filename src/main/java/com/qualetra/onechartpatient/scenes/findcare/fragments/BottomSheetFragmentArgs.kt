/*
 * Carries the bottom sheet's two navigation arguments to and from a Bundle: the FilterButton whose
 * pills are shown, under "list", and the mode flag, under "flag".
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.qualetra.onechartpatient.scenes.findcare.models.FilterButton

data class BottomSheetFragmentArgs(
    val list: FilterButton? = null,
    val flag: Boolean = true
) : NavArgs {

    fun toBundle(): Bundle {
        val result = Bundle()
        // How list is stored depends on whether FilterButton is Parcelable or Serializable, and if
        // it is neither, list is left out of the bundle.
        if (Parcelable::class.java.isAssignableFrom(FilterButton::class.java)) {
            result.putParcelable("list", this.list as Parcelable?)
        } else if (java.io.Serializable::class.java.isAssignableFrom(FilterButton::class.java)) {
            result.putSerializable("list", this.list as java.io.Serializable?)
        }
        result.putBoolean("flag", this.flag)
        return result
    }

    companion object {

        @JvmStatic
        fun fromBundle(bundle: Bundle): BottomSheetFragmentArgs {
            // The class loader is set before reading so that a Parcelable FilterButton can be
            // unmarshalled.
            bundle.classLoader = BottomSheetFragmentArgs::class.java.classLoader
            val __list : FilterButton?
            if (bundle.containsKey("list")) {
                if (Parcelable::class.java.isAssignableFrom(FilterButton::class.java)
                    || java.io.Serializable::class.java.isAssignableFrom(FilterButton::class.java)
                ) {
                    __list = bundle.get("list") as FilterButton?
                } else {
                    // Reached only when the key is present but FilterButton implements neither
                    // interface.
                    throw UnsupportedOperationException(FilterButton::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                // A missing key gives null rather than an error.
                __list = null
            }
            val __flag : Boolean = if (bundle.containsKey("flag")) {
                bundle.getBoolean("flag")
            } else {
                // A missing flag defaults to true, so the sheet follows the search view model.
                true
            }
            return BottomSheetFragmentArgs(__list, __flag)
        }
    }
}
