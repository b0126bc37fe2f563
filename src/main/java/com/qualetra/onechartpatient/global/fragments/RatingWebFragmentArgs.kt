/*
 * Holds the single required url navigation argument and converts it to and from a Bundle under the
 * key url, so fromBundle(args.toBundle()) gives back an equal object.
 */
package com.qualetra.onechartpatient.global.fragments

import android.os.Bundle

import androidx.navigation.NavArgs

data class RatingWebFragmentArgs(
  val url: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("url", this.url)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): RatingWebFragmentArgs {
      bundle.setClassLoader(RatingWebFragmentArgs::class.java.classLoader)
      val __url : String?
      if (bundle.containsKey("url")) {
        // This runs only when the key exists. A null stored under it still throws, as does a
        // missing key below.
        __url = bundle.getString("url")
        if (__url == null) {
          throw IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
      }
      return RatingWebFragmentArgs(__url)
    }
  }
}
