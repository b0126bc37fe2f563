/*
 * Builds, for Fuel, the two GET requests of the SMART on FHIR launch. FetchAuthorizeAndTokenURL
 * goes to the issuer given at launch, and its reply names the authorize endpoint.
 * FetchAuthorizeCode needs that URL, so it can only be built after the first request has answered.
 */
package com.qualetra.onechartpatient.global.network.epic.routers

import com.github.kittinunf.fuel.core.HeaderValues
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting
import com.qualetra.onechartpatient.global.network.epic.providers.EpicOauth

import java.util.UUID

/**
 * The SMART on FHIR launch: the FHIR server's conformance statement (which names the authorize
 * and token endpoints) and the authorize call that trades a launch token for a code.
 */
sealed class EpicOAuthRouters : FuelRouting {
    class FetchAuthorizeAndTokenURL(val iss: String) : EpicOAuthRouters()
    class FetchAuthorizeCode(val launch: String, val authorizeURL: String) : EpicOAuthRouters()

    /**
     * Neither route has a fixed host. The metadata call goes under the issuer, and the authorize
     * call goes to authorizeURL itself, which is why its path is empty.
     */
    override val basePath: String
        get() = when (this) {
            is FetchAuthorizeAndTokenURL -> iss
            is FetchAuthorizeCode -> authorizeURL
        }

    override val method: Method
        get() = Method.GET

    override val path: String
        get() = when (this) {
            is FetchAuthorizeAndTokenURL -> "/metadata"
            is FetchAuthorizeCode -> ""
        }

    /**
     * params is a getter, so each read draws a new random state value. client_id and redirect_uri
     * come from EpicOauth's shared settings.
     */
    override val params: List<Pair<String, Any?>>?
        get() = when (this) {
            is FetchAuthorizeAndTokenURL -> null
            is FetchAuthorizeCode -> listOf(
                "response_type" to "code",
                "client_id" to EpicOauth.clientID,
                "redirect_uri" to EpicOauth.redirectURI,
                "launch" to launch,
                "scope" to "launch",
                "state" to UUID.randomUUID().toString()
            )
        }

    override val bytes: ByteArray?
        get() = null

    override val body: String?
        get() = null

    /**
     * The metadata call asks for FHIR JSON, and the authorize call asks for plain JSON.
     */
    override val headers: Map<String, HeaderValues>?
        get() = when (this) {
            is FetchAuthorizeAndTokenURL -> mapOf("Accept" to listOf("application/json+fhir"))
            is FetchAuthorizeCode -> mapOf("Accept" to listOf("application/json"))
        }
}
