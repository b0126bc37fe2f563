/*
 * Wraps parts of a doctor search response into find-care rows and picks a line-of-work label for a
 * doctor. A DOCTOR_PROFILE row carries an optional image, and a DOCTOR_LOCATION row carries
 * coordinates passed as strings.
 */
package com.qualetra.onechartpatient.scenes.findcare.helper

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorLocation
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorProfile
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType

class DoctorSearchCardHelper{

    companion object{
        fun doctorProfileCard(response: FindADoctorSearchResponse.Doctor, img: String?): FindCareRow {
            val row = FindCareRow(FindCareRowType.DOCTOR_PROFILE)
            row.doctorSearch = DoctorProfile(response, img)
            return row
        }

        fun doctorLocationCard(response: FindADoctorSearchResponse.Doctor.Location, lat: String, lng: String): FindCareRow {
            val row = FindCareRow(FindCareRowType.DOCTOR_LOCATION)
            row.doctorLocation = DoctorLocation(response, lat, lng)
            return row
        }

        /**
         * A null isPrivatePractice throws through !!. Private practice gives an empty label;
         * otherwise a degreeType of "MD" gives the NebraskaPhysician string, and any other value,
         * null included, gives NebraskaClinician.
         */
        fun getLineOfWork(isPrivatePractice: Boolean?, degreeType: String?): String {
            return if (!isPrivatePractice!!) if (degreeType == "MD") QualeTraApplication.applicationContext().getString(R.string.NebraskaPhysician) else QualeTraApplication.applicationContext().getString(R.string.NebraskaClinician) else ""
        }
    }
}
