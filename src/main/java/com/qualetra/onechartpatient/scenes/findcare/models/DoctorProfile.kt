/*
 * Flattens a search-result doctor into the display fields of a profile card, with the image URL
 * passed in separately.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.scenes.findcare.helper.DoctorSearchCardHelper
import java.io.Serializable

/**
 * Serializing this also serializes response, so that type must itself be Serializable.
 */
data class DoctorProfile(var response: FindADoctorSearchResponse.Doctor, var img: String?) :
    Serializable {

    var degreeType: String? = response.degreeType
    var firstName: String? = response.firstName
    var middleName: String? = response.middleName
    var lastName: String? = response.lastName
    /**
     * DoctorSearchCardHelper derives this from the practice flag and the degree type.
     */
    var brandType: String? =
        DoctorSearchCardHelper.getLineOfWork(response.isPrivatePractice, response.degreeType)
    var physicianType: String? = null

    /**
     * Only the first specialty's label is used; with no specialties, physicianType stays null.
     */
    init {
        if (response.specialties !== null && response.specialties.isNotEmpty()) {
            physicianType = response.specialties[0].label
        }
    }

    var aggregateRating: ArrayList<Any>? = response.aggregateRating
    var numberRatings: ArrayList<Any>? = response.numberRatings
    var url: String? = img
    var isPrivatePractice: Boolean = response.isPrivatePractice
}
