/*
 * Gson maps the facet reply onto these classes. Specialty and location are free-form name-to-count
 * maps, while gender and physician type have fixed JSON keys mapped by SerializedName.
 */
package com.qualetra.onechartpatient.global.network.findadoctor.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Counts of the doctors matching a search, by gender, physician type, specialty and location.
 */
data class FindADoctorFacetResponse(
    val gender: Gender,
    @SerializedName("physician_type")
    val physicianType: PhysicianType?,
    val specialty: Map<String, Int>?,
    val location: Map<String, Int>?
) : Serializable {
    /**
     * Maps keys M and F of the gender facet.
     */
    data class Gender(
        @SerializedName("M")
        val m: Int,
        @SerializedName("F")
        val f: Int
    ) : Serializable

    data class PhysicianType(
        @SerializedName("PCP")
        val pcp: Int,
        @SerializedName("SPECIALIST")
        val specialist: Int
    ) : Serializable
}
