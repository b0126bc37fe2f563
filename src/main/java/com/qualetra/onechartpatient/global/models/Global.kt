/*
 * Holds app-wide helpers for reporting network errors and detecting emulators.
 */
package com.qualetra.onechartpatient.global.models

import android.os.Build
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.orhanobut.logger.Logger

class Global {
    companion object {
        fun showErrorMessageAndHalt(error: FuelError) {
            val errorString = error.localizedMessage
            // A FuelError with a null message throws here, before any toast appears. Otherwise the
            // toast uses the application context, so it needs no activity.
            Logger.e(errorString!!)
            Toast.makeText(
                    QualeTraApplication.applicationContext(),
                    "Something went wrong fetching your information. If you continue seeing this, please contact support.",
                    Toast.LENGTH_LONG
            ).show()
        }

        fun isEmulator():Boolean{
            return Build.PRODUCT.contains("sdk")
        }
    }
}
