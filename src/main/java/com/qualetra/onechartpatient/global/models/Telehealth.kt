package com.qualetra.onechartpatient.global.models

import android.content.Intent
import android.net.Uri

import com.qualetra.onechartpatient.global.QualeTraApplication

import epic.mychart.android.library.api.shared.WPAPIPersonManager

/**
 * Opens what a video-visit or ICU-tour link points to. A video visit is joined through the
 * appointment's e-check-in, which needs a signed-in person.
 */
class Telehealth {
    companion object {
        val instance = Telehealth()
    }

    /**
     * Every join is logged, even when no one is signed in. The check-in only starts when a person
     * is signed in; otherwise nothing more happens.
     */
    fun fetchDataAndJoinAppointment(data: String) {
        LogEvent.telehealth(mapOf("action" to "join", "appointment" to data))
        if (WPAPIPersonManager.getCurrentPerson() != null) {
            SendTo.appointmentCheckIn(data)
        }
    }

    fun openIcuTourBranchLink() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://content.icu-tour.example/icu/"))
        // The activity is started from the application context, not from an activity, and Android
        // needs NEW_TASK for that.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        QualeTraApplication.applicationContext().startActivity(intent)
    }
}
