/*
 * Carries an optional DoctorProfile between destinations by storing it in a Bundle under the key
 * "doctorObj". toBundle and fromBundle round-trip: a null profile or a missing key both come back
 * as null. At runtime the code checks whether DoctorProfile implements Parcelable and then
 * Serializable, and that picks the Bundle method used.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorProfile
import java.io.Serializable

data class DoctorDetailFragmentArgs(
    val doctorObj: DoctorProfile? = null
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(DoctorProfile::class.java)) {
            result.putParcelable("doctorObj", this.doctorObj as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(DoctorProfile::class.java)) {
            result.putSerializable("doctorObj", this.doctorObj as Serializable?)
        }
        return result
    }

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): DoctorDetailFragmentArgs {
            // The class loader is set before reading so that the profile's class can be found when
            // the entry is unmarshalled.
            bundle.classLoader = DoctorDetailFragmentArgs::class.java.classLoader
            val __doctorObj : DoctorProfile?
            if (bundle.containsKey("doctorObj")) {
                if (Parcelable::class.java.isAssignableFrom(DoctorProfile::class.java) ||
                    Serializable::class.java.isAssignableFrom(DoctorProfile::class.java)) {
                    __doctorObj = bundle.get("doctorObj") as DoctorProfile?
                } else {
                    // This is reached only when the key is present but DoctorProfile is neither
                    // Parcelable nor Serializable.
                    throw UnsupportedOperationException(DoctorProfile::class.java.name
                            + " must implement Parcelable or Serializable or must"
                            + " be an Enum.")
                }
            } else {
                __doctorObj = null
            }
            return DoctorDetailFragmentArgs(__doctorObj)
        }
    }
}
