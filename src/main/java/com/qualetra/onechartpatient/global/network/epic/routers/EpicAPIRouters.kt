/*
 * Describes, for the Fuel HTTP library, three GET requests to the scheduling API: upcoming
 * appointments, the primary care provider and past appointments. Each route holds the
 * TokenResponse it was made with, which supplies both the patient parameter and the Authorization
 * header. All routes share the mutable baseUrl, which is read each time a request is built.
 */
package com.qualetra.onechartpatient.global.network.epic.routers

import com.github.kittinunf.fuel.core.HeaderValues
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting
import com.qualetra.onechartpatient.global.network.epic.models.oauth.TokenResponse

/**
 * The portal's scheduling API, called for the patient the token was issued for, with the token
 * as bearer.
 */
sealed class EpicAPIRouters(val patientIDs: TokenResponse) : FuelRouting {
    companion object {
        /** Where the scheduling API is; a run on this machine points it at the local server. */
        var baseUrl = "https://www.patient-portal.example/interconnect/api/scheduling"
    }

    class GetUpcomingAppointments(patientIDs: TokenResponse) : EpicAPIRouters(patientIDs)
    class GetPCP(patientIDs: TokenResponse) : EpicAPIRouters(patientIDs)
    class GetPastAppointments(patientIDs: TokenResponse, val numberOfAppointments: Int) : EpicAPIRouters(patientIDs)

    override val basePath: String
        get() = baseUrl

    override val method: Method
        get() = Method.GET

    override val path: String
        get() = when (this) {
            is GetUpcomingAppointments -> "/upcoming-appointments"
            is GetPCP -> "/pcp"
            is GetPastAppointments -> "/past-appointments"
        }

    /**
     * Every route sends the token's patient, and past appointments add a count, so
     * GetPastAppointments(token, 5) sends patient and count=5.
     */
    override val params: List<Pair<String, Any?>>?
        get() = when (this) {
            is GetPastAppointments -> listOf("patient" to patientIDs.patient, "count" to numberOfAppointments)
            else -> listOf("patient" to patientIDs.patient)
        }

    override val bytes: ByteArray?
        get() = null

    override val body: String?
        get() = null

    /**
     * With tokenType Bearer and accessToken abc, the header reads "Bearer abc", the two joined by
     * one space.
     */
    override val headers: Map<String, HeaderValues>?
        get() = mapOf(
            "Authorization" to listOf("${patientIDs.tokenType} ${patientIDs.accessToken}"),
            "Accept" to listOf("application/json")
        )
}
