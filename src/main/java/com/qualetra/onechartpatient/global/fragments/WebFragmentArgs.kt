/*
 * Carries WebFragment's required url argument. toBundle stores it under the key url and fromBundle
 * reads it back, so a round trip yields an equal instance.
 */
package com.qualetra.onechartpatient.global.fragments

import android.os.Bundle

import androidx.navigation.NavArgs

data class WebFragmentArgs(
  val url: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("url", this.url)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): WebFragmentArgs {
      bundle.setClassLoader(WebFragmentArgs::class.java.classLoader)
      // This stays unassigned until the checks pass. An absent key or a null value ends in
      // IllegalArgumentException, so the constructor only ever receives a non-null url.
      val __url : String?
      if (bundle.containsKey("url")) {
        __url = bundle.getString("url")
        if (__url == null) {
          throw IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue")
      }
      return WebFragmentArgs(__url)
    }
  }
}
