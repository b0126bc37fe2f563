/*
 * Routes the find-a-location requests through Fuel, in parallel with the doctor routes. There are
 * three query routes built from FindALocationRequestParameters and a Lookup of one location by id,
 * all against the shared, mutable baseUrl.
 */
package com.qualetra.onechartpatient.global.network.findaloctation.routers

import com.github.kittinunf.fuel.core.HeaderValues
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationRequestParameters

/**
 * The find-a-location service's routes, all GET under [baseUrl].
 */
sealed class FindALocationRouter : FuelRouting {
    companion object {
        /** Where the find-a-location service is; a run on this machine points it at the local server. */
        var baseUrl = "https://www.health-system.example/api/find-a-location"
    }

    class Search(val parameters: FindALocationRequestParameters) : FindALocationRouter()
    class Names(val parameters: FindALocationRequestParameters) : FindALocationRouter()
    class Facets(val parameters: FindALocationRequestParameters) : FindALocationRouter()
    class Lookup(val id: Int) : FindALocationRouter()

    override val basePath: String
        get() = baseUrl

    override val method: Method
        get() = Method.GET

    /**
     * Lookup(7) requests /locations/7 under baseUrl, and the other paths are fixed.
     */
    override val path: String
        get() = when (this) {
            is Search -> "/search"
            is Names -> "/names"
            is Facets -> "/facets"
            is Lookup -> "/locations/$id"
        }

    /**
     * Search, Names and Facets send the parameters' toList output, so one parameters object can
     * serve all three. Lookup carries its id in the path instead.
     */
    override val params: List<Pair<String, Any?>>?
        get() = when (this) {
            is Search -> parameters.toList()
            is Names -> parameters.toList()
            is Facets -> parameters.toList()
            is Lookup -> null
        }

    override val bytes: ByteArray?
        get() = null

    override val body: String?
        get() = null

    override val headers: Map<String, HeaderValues>?
        get() = mapOf("Accept" to listOf("application/json"))
}
