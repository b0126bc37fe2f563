/*
 * Wraps a doctor's locations for a location card, dropping repeated labels so each label appears
 * once in locationList.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context

import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse

class FindDoctorLocationCard(
        doctor: FindADoctorSearchResponse.Doctor,
        context: Context
){


    /**
     * Stays an empty list when the doctor's locations are null or empty.
     */
    var locationList : List<FindADoctorSearchResponse.Doctor.Location>? = emptyList()
    var context = context

    init {
        // Keep only one location per label
        if (!doctor.locations.isNullOrEmpty()) {
            // distinctBy keeps the first location for each label in order, so labels A, B, A yield
            // the first A, then B.
            locationList = doctor.locations!!.distinctBy { it.label }
        }
    }

}
