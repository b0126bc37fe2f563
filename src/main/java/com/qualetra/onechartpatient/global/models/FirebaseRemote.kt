/*
 * Reads JSON values from Firebase Remote Config and turns them into app models with Gson. The
 * companion's init runs once, on first use, and sets a one-hour minimum fetch interval. Each fetch
 * method then parses whatever value is currently active for its key.
 */
package com.qualetra.onechartpatient.global.models

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.qualetra.onechartpatient.scenes.findcare.models.ImmediateCareHour
import com.qualetra.onechartpatient.scenes.home.models.CallToActionFirebaseResponse
import com.qualetra.onechartpatient.scenes.login.models.LoginAlertMessage

class FirebaseRemote {
    companion object {
        val config: FirebaseRemoteConfig = Firebase.remoteConfig

        init {
            // Tell Firebase Remote config how often to fetch new values.
            val configSettings = remoteConfigSettings {
                minimumFetchIntervalInSeconds = 3600
            }
            config.setConfigSettingsAsync(configSettings)
        }

        fun fetchCTAs(): CallToActionFirebaseResponse? {
            // An empty value gives null, and malformed JSON makes Gson throw JsonSyntaxException.
            return Gson().fromJson(config.getString("cta_alerts"), CallToActionFirebaseResponse::class.java)
        }

        fun fetchImmediateCareHours(): Array<ImmediateCareHour> {
            // An empty value for this key makes Gson return null, which gives no hours.
            return Gson().fromJson(config.getString("immediate_care_hours"), Array<ImmediateCareHour>::class.java) ?: emptyArray()
        }

        fun fetchLoginAlert(): LoginAlertMessage? {
            // Returns null when the key holds no value, as the CTA fetch does.
            return Gson().fromJson(config.getString("login_screen_alerts"), LoginAlertMessage::class.java)
        }
    }
}
