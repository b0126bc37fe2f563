/*
 * Models an OAuth token response that Gson fills from JSON, with SerializedName mapping snake_case
 * and dotted keys onto camelCase Kotlin properties.
 */
package com.qualetra.onechartpatient.global.network.epic.models.oauth

import com.google.gson.annotations.SerializedName

/**
 * Properties without an annotation, such as mrn, patient, scope and user, are matched to JSON keys
 * of the same name.
 */
data class TokenResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("__epic.dstu2.patient")
    val epicdstu2patient: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    val mrn: String,
    @SerializedName("need_patient_banner")
    val needPatientBanner: String,
    val patient: String,
    val scope: String,
    @SerializedName("smart_style_url")
    val smartStyleUrl: String,
    @SerializedName("token_type")
    val tokenType: String,
    val user: String
)
