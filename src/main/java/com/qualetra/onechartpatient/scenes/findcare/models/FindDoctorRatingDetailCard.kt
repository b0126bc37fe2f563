/*
 * Carries a doctor's NPI for a rating card, copied at construction; it stays 0 when no doctor is
 * given.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context

import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse

data class FindDoctorRatingDetailCard(
        private val doctorDetail: FindADoctorSearchResponse.Doctor?,
        var context: Context
){
    var npi = 0L

    init{

        if (doctorDetail != null) {

            npi = doctorDetail.npi!!
        }
    }

}
