/*
 * Sends five find-a-doctor queries over HTTP and hands each typed result to a caller's callback.
 * Every method follows one path: a FindADoctorRouter case becomes the request, it goes through the
 * shared FuelManager instance, Gson reads the JSON body into the expected type, and the result is
 * unwrapped. A success goes to the completion handler. A failure goes to
 * Global.showErrorMessageAndHalt, so the handler is never called on error. The methods share no
 * state of their own, and no call order is required between them.
 */
package com.qualetra.onechartpatient.global.network.findadoctor.providers

import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualetra.onechartpatient.global.models.Global
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorFacetResponse
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorLookupResponse
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorRequestParameters
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.global.network.findadoctor.routers.FindADoctorRouter
import java.io.Reader

/**
 * All members live in the companion object, so callers use FindADoctor.search(...) and the others
 * without creating an instance.
 */
class FindADoctor {
    companion object {
        fun search(parameters: FindADoctorRequestParameters, completionHandler: (FindADoctorSearchResponse) -> Unit) {
            // Any base path, headers or timeouts set on FuelManager.instance apply to this
            // request. The handler runs when the response arrives, not before search returns.
            FuelManager.instance.request(FindADoctorRouter.Search(parameters))
                .response(
                    object : ResponseDeserializable<FindADoctorSearchResponse> {
                        // Fuel calls this with the response body. A new Gson is built for each
                        // response.
                        override fun deserialize(reader: Reader): FindADoctorSearchResponse {
                            val gson = Gson()
                            // The anonymous TypeToken subclass keeps the full target type at
                            // runtime for Gson.
                            val token = object : TypeToken<FindADoctorSearchResponse>() {}
                            // The parsed object becomes the Success value that the result handler
                            // below unwraps with get().
                            return gson.fromJson(reader, token.type)
                        }
                    }
                ) { _, _, result ->
                    when (result) {
                        is Result.Success -> completionHandler(result.get())
                        is Result.Failure -> Global.showErrorMessageAndHalt(result.error)
                    }
                }
        }

        /**
         * Works like search but expects the body to be a JSON array of strings. For example,
         * ["Smith","Jones"] reaches the handler as a two-element array.
         */
        fun names(parameters: FindADoctorRequestParameters, completionHandler: (Array<String>) -> Unit) {
            FuelManager.instance.request(FindADoctorRouter.Names(parameters))
                .response(
                    object : ResponseDeserializable<Array<String>> {
                        override fun deserialize(reader: Reader): Array<String> {
                            val gson = Gson()
                            // This token makes Gson build a String array from the JSON array. A
                            // single JSON object here would fail to parse and take the error path.
                            val token = object : TypeToken<Array<String>>() {}
                            return gson.fromJson(reader, token.type)
                        }
                    }
                ) { _, _, result ->
                    when (result) {
                        is Result.Success -> completionHandler(result.get())
                        is Result.Failure -> Global.showErrorMessageAndHalt(result.error)
                    }
                }
        }

        /**
         * Works like search, except the request goes through the Facets route and the body is read
         * as FindADoctorFacetResponse.
         */
        fun facets(parameters: FindADoctorRequestParameters, completionHandler: (FindADoctorFacetResponse) -> Unit) {
            FuelManager.instance.request(FindADoctorRouter.Facets(parameters))
                .response(
                    object : ResponseDeserializable<FindADoctorFacetResponse> {
                        override fun deserialize(reader: Reader): FindADoctorFacetResponse {
                            val gson = Gson()
                            val token = object : TypeToken<FindADoctorFacetResponse>() {}
                            return gson.fromJson(reader, token.type)
                        }
                    }
                ) { _, _, result ->
                    when (result) {
                        is Result.Success -> completionHandler(result.get())
                        is Result.Failure -> Global.showErrorMessageAndHalt(result.error)
                    }
                }
        }

        /**
         * Returns a string array in the same way as names, but from the Specialties route. The
         * array keeps the server's order.
         */
        fun specialties(parameters: FindADoctorRequestParameters, completionHandler: (Array<String>) -> Unit) {
            FuelManager.instance.request(FindADoctorRouter.Specialties(parameters))
                .response(
                    object : ResponseDeserializable<Array<String>> {
                        override fun deserialize(reader: Reader): Array<String> {
                            val gson = Gson()
                            val token = object : TypeToken<Array<String>>() {}
                            return gson.fromJson(reader, token.type)
                        }
                    }
                ) { _, _, result ->
                    when (result) {
                        is Result.Success -> completionHandler(result.get())
                        is Result.Failure -> Global.showErrorMessageAndHalt(result.error)
                    }
                }
        }

        /**
         * Unlike the other methods, it takes only a numeric id. The Lookup route builds the
         * request from that id alone.
         */
        fun lookup(id: Int, completionHandler: (FindADoctorLookupResponse) -> Unit) {
            FuelManager.instance.request(FindADoctorRouter.Lookup(id))
                .response(
                    object : ResponseDeserializable<FindADoctorLookupResponse> {
                        override fun deserialize(reader: Reader): FindADoctorLookupResponse {
                            val gson = Gson()
                            val token = object : TypeToken<FindADoctorLookupResponse>() {}
                            // The Lookup body is parsed straight into FindADoctorLookupResponse.
                            // Errors reach only the halt handler, never completionHandler.
                            return gson.fromJson(reader, token.type)
                        }
                    }
                ) { _, _, result ->
                    when (result) {
                        is Result.Success -> completionHandler(result.get())
                        is Result.Failure -> Global.showErrorMessageAndHalt(result.error)
                    }
                }
        }
    }
}
