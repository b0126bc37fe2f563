/*
 * Sends Firebase Analytics events for SDK status and telehealth activity, tagging each with a
 * username.
 */
package com.qualetra.onechartpatient.global.models

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.utils.AppPreferences

class LogEvent {
    companion object {
        /**
         * Read once when the companion initializes, so every event carries the username stored at
         * that moment.
         */
        private val lastSuccessfulUsername = AppPreferences.userName
        private val firebaseAnalytics = FirebaseAnalytics.getInstance(QualeTraApplication.applicationContext())

        fun sdkStatus(product: String, success: Boolean, message: String = "") {
            firebaseAnalytics.logEvent("sdk", Bundle().also {
                it.putString("product", product)
                it.putString("result", if (success) "success" else "false")
                it.putString("message", message)
                it.putString("userid", lastSuccessfulUsername)
            })
        }

        fun telehealth(data: Map<String, String>) {
            val bundle = Bundle()
            bundle.putString("userid", lastSuccessfulUsername)
            for ((key, value) in data)
                // Entries are added after userid, so a "userid" key in data replaces it; for
                // example, mapOf("userid" to "x") logs x.
                bundle.putString(key, value)
            firebaseAnalytics.logEvent("telehealth", bundle)
        }
    }
}
