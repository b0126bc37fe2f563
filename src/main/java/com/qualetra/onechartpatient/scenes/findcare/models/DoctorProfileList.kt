/*
 * Builds the flat row list for a doctor search result: for each doctor, a profile card followed by
 * that doctor's location rows and, when its appointment action is a phone call, a call row. With
 * no doctors, the list stays empty.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.app.Activity
import android.content.Context
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.scenes.findcare.helper.DoctorSearchCardHelper

data class DoctorProfileList (var response: FindADoctorSearchResponse,
                              val context: Context,
                              val activity: Activity
) {
    val doctorArray: MutableList<FindCareRow>

    init {
        this.doctorArray = mutableListOf<FindCareRow>()
        if (response.doctors !== null) {
            response.doctors?.let { doctors ->
                for (doc in doctors) {
                    // This is the first image's URL, or null when the image list is null or empty.
                    val docUrl = doc.image
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { it[0].url }
                    this.doctorArray.add(DoctorSearchCardHelper.doctorProfileCard(doc, docUrl))
                    DoctorLocationList(
                        doc.locations,
                        context,
                        activity,
                        showCallButton(doc.appointmentCta)
                    ).locationArr.let { this.doctorArray.addAll(it) }
                }
            }
        }
    }

    private fun showCallButton(doc: FindADoctorSearchResponse.Doctor.AppointmentCta): Boolean {
        // Matches the server's button text against the string resource for the current locale; any
        // other text hides the call row.
        return doc.text == context.getString(R.string.call_for_appointment)
    }

}
