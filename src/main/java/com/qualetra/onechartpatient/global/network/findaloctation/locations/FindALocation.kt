/*
 * Wraps four location endpoints in static helpers. Each one sends a request built by
 * FindALocationRouter through the shared FuelManager instance and uses Gson to turn the JSON body
 * into the expected type. On success the decoded value goes to the caller's completion handler. On
 * failure the handler is not called; the shared error path logs the error and shows a long toast
 * instead. Calls return at once and results arrive later through the callbacks.
 */
package com.qualetra.onechartpatient.global.network.findaloctation.locations

import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.gson.responseObject
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationFacetResponse
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationRequestParameters
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationSearchResponseElement
import com.qualetra.onechartpatient.global.network.findaloctation.routers.FindALocationRouter
import com.orhanobut.logger.Logger

class FindALocation {
    companion object {
        fun search(
            parameters: FindALocationRequestParameters,
            completionHandler: (Array<FindALocationSearchResponseElement>) -> Unit
        ) {
            // The type argument picks the Gson target, so a body that does not decode as an array
            // of search elements ends up in the Failure branch rather than reaching the handler.
            FuelManager.instance.request(FindALocationRouter.Search(parameters)).responseObject<Array<FindALocationSearchResponseElement>>() { _, _, result ->
                when (result) {
                    is com.github.kittinunf.result.Result.Success ->
                        completionHandler(result.value)
                    is com.github.kittinunf.result.Result.Failure ->
                        showErrorMessageAndHalt(result.error)
                }
            }
        }

        /**
         * Same flow as search, but the body is decoded as a plain array of strings.
         */
        fun names(
            parameters: FindALocationRequestParameters,
            completionHandler: (Array<String>) -> Unit,
        ) {
            FuelManager.instance.request(FindALocationRouter.Names(parameters)).responseObject<Array<String>>() { _, _, result ->
                when (result) {
                    is com.github.kittinunf.result.Result.Success ->
                        completionHandler(result.value)
                    is com.github.kittinunf.result.Result.Failure ->
                        showErrorMessageAndHalt(result.error)
                }
            }
        }

        /**
         * Unlike search and names, the facet response decodes into a single object rather than an
         * array.
         */
        fun facets(
            parameters: FindALocationRequestParameters,
            completionHandler: (FindALocationFacetResponse) -> Unit
        ) {
            FuelManager.instance.request(FindALocationRouter.Facets(parameters)).responseObject<FindALocationFacetResponse>() { _, _, result ->
                when (result) {
                    is com.github.kittinunf.result.Result.Success ->
                        completionHandler(result.value)
                    is com.github.kittinunf.result.Result.Failure ->
                        showErrorMessageAndHalt(result.error)
                }
            }
        }

        /**
         * Takes only a numeric id, which the Lookup route carries instead of a parameters object.
         */
        fun lookup(
            id: Int,
            completionHandler: (FindALocationLookupResponse) -> Unit
        ) {
            FuelManager.instance.request(FindALocationRouter.Lookup(id)).responseObject<FindALocationLookupResponse>() { _, _, result ->
                when (result) {
                    is com.github.kittinunf.result.Result.Success ->
                        completionHandler(result.value)
                    is com.github.kittinunf.result.Result.Failure ->
                        showErrorMessageAndHalt(result.error)
                }
            }
        }

        /**
         * Shared failure path for all four requests. It only logs and shows a toast; it does not
         * throw or retry, so anything waiting on the completion handler stays as it was.
         */
        private fun showErrorMessageAndHalt(error: FuelError) {
            Logger.e(error.localizedMessage!!)
            // The application context is used because these helpers are static and have no
            // activity to pass to the toast.
            val context = QualeTraApplication.applicationContext()
            val msg = "Something went wrong fetching your information. If you continue seeing this, please contact support."
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }
}
