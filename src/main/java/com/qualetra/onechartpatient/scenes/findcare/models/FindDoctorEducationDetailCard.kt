/*
 * Builds a doctor's education card text from the first education entry; title and description stay
 * empty strings when the list itself is null.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context

import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse

data class FindDoctorEducationDetailCard(
        private val educationDetail: List<FindADoctorSearchResponse.Doctor.Education?>?,
        var context: Context
){

    var title = ""
    var description= ""

    init{

        if (educationDetail != null) {
            // Only entry 0 is read, and its endDate is cut to the first four characters, so
            // "2009-05-30" gives "2009".
            title = educationDetail[0]?.schoolType!!
            // Description is "<school name> <graduation year>"
            description = educationDetail[0]?.educationName!! + " " + educationDetail[0]?.endDate!!.substring(0, 4)

        }
    }

}
