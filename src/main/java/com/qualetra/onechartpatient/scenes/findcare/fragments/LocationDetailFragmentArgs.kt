/*
 * Carries one integer location identifier between navigation destinations. toBundle writes it
 * under the key locationNid and fromBundle reads it back, so both must use the same key.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.os.Bundle
import androidx.navigation.NavArgs

data class LocationDetailFragmentArgs(
  val locationNid: Int = 0
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("locationNid", this.locationNid)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LocationDetailFragmentArgs {
      bundle.classLoader = LocationDetailFragmentArgs::class.java.classLoader
      val __locationNid : Int
      // A bundle without the key yields 0, the same value as the constructor default.
      if (bundle.containsKey("locationNid")) {
        __locationNid = bundle.getInt("locationNid")
      } else {
        __locationNid = 0
      }
      return LocationDetailFragmentArgs(__locationNid)
    }
  }
}
