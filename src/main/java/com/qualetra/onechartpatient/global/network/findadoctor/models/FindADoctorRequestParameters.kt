package com.qualetra.onechartpatient.global.network.findadoctor.models

/**
 * Search terms and filters of a find-a-doctor request; every field defaults to null, and a null
 * field is left out of the request.
 */
data class FindADoctorRequestParameters(
    var text: String? = null,
    var gender: String? = null,
    var physician_type: String? = null,
    var specialty: Array<String>? = null,
    var location: Array<String>? = null,
    var page: Int? = null,
    var near: Int? = null
) {
    // Request parameters as name/value pairs
    fun toList(): List<Pair<String, Any?>> = listOf(
        Pair("keywords", text),
        Pair("page", page),
        Pair("gender", gender),
        Pair("physician_type", physician_type),
        Pair("specialty", specialty),
        Pair("location", location),
        Pair("near", near),
    )
}
