/*
 * Obtains and caches a patient OAuth token for the current account, then hands it to a
 * caller-supplied API call. authorizeAndExecuteAPICall reuses the cached TokenResponse while it is
 * unexpired and belongs to the current patient. Otherwise it runs a four-step callback chain: FDI
 * link to iss and launch, conformance document to authorize and token URLs, authorize code, then
 * the token exchange. The companion-object fields patientIDs, expiration and lastPatientWPR are
 * shared by every caller. They are written only at the end of a successful chain. A failing step
 * logs, shows a toast and does not call the next step.
 */
package com.qualetra.onechartpatient.global.network.epic.providers

import android.net.Uri
import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.network.epic.models.oauth.AuthorizeResponse
import com.qualetra.onechartpatient.global.network.epic.models.oauth.FHIRConformanceResponse
import com.qualetra.onechartpatient.global.network.epic.models.oauth.TokenResponse
import com.qualetra.onechartpatient.global.network.epic.routers.EpicOAuthRouters
import com.orhanobut.logger.Logger
import epic.mychart.android.library.api.extensibility.WPAPIFDILink
import epic.mychart.android.library.api.general.WPError
import epic.mychart.android.library.api.patient.IWPPatient
import epic.mychart.android.library.api.patient.WPAPIPatientManager
import epic.mychart.android.library.api.shared.WPAPIPersonManager
import org.joda.time.DateTime
import java.io.Reader

/**
 * All state and functions live in the companion object, so the token cache is process-wide rather
 * than per instance.
 */
class EpicOauth {
    companion object {
        /**
         * Record identifier passed to WPAPIFDILink.getUrlString to select which FDI link to fetch.
         */
        private const val fdiRecord = "100038"
        internal const val clientID = "YOUR_CLIENT_ID"
        /**
         * Sent, together with clientID, as the redirect_uri form field in fetchOAuthAccessToken.
         */
        internal const val redirectURI =
            "https://dev.apis.service.example/dfd-helper/v1/dfd?client_id=YOUR_HELPER_CLIENT_ID&client_secret=YOUR_HELPER_CLIENT_SECRET"

        /**
         * Last successful token response; the cached path dereferences it with !!, relying on it
         * having been set whenever expiration lies in the future.
         */
        internal var patientIDs: TokenResponse? = null
        /**
         * Initialised to the moment the companion object loads, so isAfterNow is false on the
         * first call and a fetch is forced.
         */
        internal var expiration: DateTime = DateTime()
        /**
         * Account id of the patient the cached token was fetched for; null until the first chain
         * completes.
         */
        internal var lastPatientWPR: String? = null

        /**
         * Runs executeAPICall with a token, either immediately from cache or after a full fetch
         * completes.
         */
        fun authorizeAndExecuteAPICall(executeAPICall: (TokenResponse) -> Unit) {

            when {
                // Both checks must pass: a still-valid token fetched for a different patient is
                // discarded and refetched.
                expiration.isAfterNow
                        && lastPatientWPR == WPAPIPatientManager.getCurrentPatient().accountId -> {
                    Logger.i("Token has not expired. Pass patientIDs and continue.")
                    executeAPICall(patientIDs!!)
                }

                else -> {
                    // executeAPICall runs only if every step of the chain succeeds; on any failure
                    // it is never called.
                    fetchOAuthDataAnd {
                        executeAPICall(patientIDs!!)
                    }

                    // This log runs as soon as the asynchronous chain has been started, before
                    // lastPatientWPR is updated, so it describes the state that triggered the
                    // fetch.
                    Logger.i(
                        when {
                            lastPatientWPR == null -> "Fetch OAuth for the first time."
                            lastPatientWPR != WPAPIPatientManager.getCurrentPatient().accountId -> "CurrentPatient changed. Fetch new token."
                            else -> "Token has expired. Fetching OAuth again."
                        }
                    )
                }
            }
        }

        /**
         * Chains the four fetches through nested callbacks, then stores the resulting token,
         * patient and expiry before calling completionHandler.
         */
        private fun fetchOAuthDataAnd(completionHandler: () -> Unit) {
            // Captured before the requests start, so the token is recorded against the patient who
            // was current when the fetch began, even if the current patient changes meanwhile.
            val requestedPatientWPR = WPAPIPatientManager.getCurrentPatient().accountId
            fetchFDIUrl { iss: String, launch: String ->
                fetchAuthorizeAndTokenURL(iss) { authorizeURL: String, tokenURL: String ->
                    fetchAuthorizeCode(
                        authorizeURL,
                        launch
                    ) { code: String ->
                        fetchOAuthAccessToken(
                            code,
                            tokenURL
                        ) { tokenResponse: TokenResponse ->
                            lastPatientWPR = requestedPatientWPR
                            patientIDs = tokenResponse
                            // Expiry is measured from when the response is handled; for example,
                            // expiresIn 3600 makes the cache valid for one hour after that moment.
                            expiration = DateTime().plusSeconds(tokenResponse.expiresIn)
                            completionHandler()
                        }
                    }
                }
            }
        }


        /**
         * Asks the WPAPIFDILink API for the FDI URL and pulls the iss and launch query parameters
         * from it.
         */
        private fun fetchFDIUrl(completionHandler: (iss: String, launch: String) -> Unit) {
            Logger.i("Fetching FDI URL")

            WPAPIFDILink.getUrlString(
                QualeTraApplication.applicationContext(),
                WPAPIPersonManager.getCurrentPerson() as IWPPatient,
                fdiRecord,
                object : WPAPIFDILink.IWPOnGetFDILink {
                    override fun onSucceeded(url: String) {
                        val getParams = Uri.parse(url)

                        // getQueryParameter returns the decoded value, or null if the parameter is
                        // absent.
                        val iss = getParams.getQueryParameter("iss")
                        val launch = getParams.getQueryParameter("launch")

                        Logger.i("ISS: $iss \nLaunch: $launch")

                        // Both values are asserted non-null with !! before being passed on.
                        completionHandler(iss!!, launch!!)
                    }

                    // On failure the chain stops here; the completion handler is not invoked.
                    override fun onFailed(wpError: WPError) {
                        Logger.e("FDI URL Fetch failed.")
                        showErrorMessageAndHalt(wpError.toString())
                    }

                }
            )
        }

        /**
         * Fetches the conformance document from iss and reads the authorize and token endpoints
         * from its security extension.
         */
        internal fun fetchAuthorizeAndTokenURL(
            iss: String,
            completionHandler: (authorize: String, token: String) -> Unit
        ) {
            Logger.i("Fetching authorize and token urls.")

            Fuel.request(EpicOAuthRouters.FetchAuthorizeAndTokenURL(iss))
                .response(object : ResponseDeserializable<FHIRConformanceResponse> {
                    override fun deserialize(reader: Reader): FHIRConformanceResponse {
                        val listType =
                            object : TypeToken<FHIRConformanceResponse>() {}.type
                        return Gson().fromJson(
                            reader,
                            listType
                        )
                    }
                }) {

                        _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            // Takes the first rest entry, then the first security extension, then
                            // that extension's nested extension list.
                            val extension = result.value.rest.first().security.extension.first()
                                .extension


                            // Relies on position: index 0 is used as the authorize URL and index 1
                            // as the token URL.
                            val authorizeURL = extension[0].valueUri
                            val tokenURL = extension[1].valueUri

                            Logger.i("authorizeURL: $authorizeURL\ntokenURL: $tokenURL")

                            completionHandler(
                                authorizeURL,
                                tokenURL
                            )
                        }
                        is Result.Failure -> {
                            showErrorMessageAndHalt(result.error.localizedMessage!!)
                        }
                    }
                }
        }

        /**
         * Requests an authorize code for the launch context and passes only the code field of the
         * response on.
         */
        internal fun fetchAuthorizeCode(
            authorizeURL: String,
            launch: String,
            completionHandler: (code: String) -> Unit
        ) {
            Fuel.request(EpicOAuthRouters.FetchAuthorizeCode(launch, authorizeURL))
                .response(
                    object : ResponseDeserializable<AuthorizeResponse> {
                        override fun deserialize(reader: Reader): AuthorizeResponse {
                            val listType =
                                object : TypeToken<AuthorizeResponse>() {}.type
                            return Gson().fromJson(
                                reader,
                                listType
                            )
                        }
                    }
                ) {

                        _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val response = result.value
                            completionHandler(response.code)
                        }
                        is Result.Failure -> {
                            showErrorMessageAndHalt(result.error.localizedMessage!!)
                        }
                    }
                }
        }

        /**
         * Exchanges the authorize code for a token with an authorization_code grant at tokenURL.
         */
        internal fun fetchOAuthAccessToken(
            code: String,
            tokenURL: String,
            completionHandler: (TokenResponse: TokenResponse) -> Unit
        ) {
            // Form fields for the token exchange; redirect_uri and client_id come from the
            // companion constants.
            val parameters: List<Pair<String, Any?>> =
                listOf(
                    "grant_type" to "authorization_code",
                    "code" to code,
                    "redirect_uri" to redirectURI,
                    "client_id" to clientID
                )

            // Fuel.upload with Method.POST sends these parameters as the request body to tokenURL.
            Fuel.upload(tokenURL, Method.POST, parameters)
                .response(
                    object : ResponseDeserializable<TokenResponse> {
                        override fun deserialize(reader: Reader): TokenResponse {
                            val listType =
                                object : TypeToken<TokenResponse>() {}.type
                            return Gson().fromJson(
                                reader,
                                listType
                            )
                        }
                    }
                ) { _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val response = result.value

                            Logger.i("Oauth token successfully fetched")
                            // Logs the non-identifying token fields at info level.
                            Logger.i(
                                "expiresIn: ${response.expiresIn}" +
                                        "\nneedPatientBanner: ${response.needPatientBanner} " +
                                        "\nscope: ${response.scope} " +
                                        "\nsmartStyleUrl: ${response.smartStyleUrl} " +
                                        "\ntokenType: ${response.tokenType} "
                            )

                            completionHandler(response)
                        }
                        is Result.Failure -> {
                            showErrorMessageAndHalt(result.error.localizedMessage!!)
                        }
                    }
                }
        }

        /**
         * Logs the detail and shows a generic long toast. It does not throw or retry, so halting
         * means only that the caller's chain goes no further.
         */
        internal fun showErrorMessageAndHalt(error: String) {
            Logger.e(error)

            Toast.makeText(
                QualeTraApplication.applicationContext(),
                "Something went wrong fetching your information. If you continue seeing this, please contact support.",
                Toast.LENGTH_LONG
            ).show()

        }
    }
}
