/*
 * Routes the find-a-doctor requests through Fuel. Four query routes share one
 * FindADoctorRequestParameters and differ only in path, and Lookup fetches a single doctor by id.
 * Every route reads the shared, mutable baseUrl when a request is built.
 */
package com.qualetra.onechartpatient.global.network.findadoctor.routers

import com.github.kittinunf.fuel.core.HeaderValues
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.util.FuelRouting
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorRequestParameters

/**
 * The find-a-doctor service's routes, all GET under [baseUrl].
 */
sealed class FindADoctorRouter : FuelRouting {
    companion object {
        /** Where the find-a-doctor service is; a run on this machine points it at the local server. */
        var baseUrl = "https://www.health-system.example/api/find-a-doctor"
    }

    class Search(val parameters: FindADoctorRequestParameters) : FindADoctorRouter()
    class Names(val parameters: FindADoctorRequestParameters) : FindADoctorRouter()
    class Facets(val parameters: FindADoctorRequestParameters) : FindADoctorRouter()
    class Specialties(val parameters: FindADoctorRequestParameters) : FindADoctorRouter()
    class Lookup(val id: Int) : FindADoctorRouter()

    override val basePath: String
        get() = baseUrl

    override val method: Method
        get() = Method.GET

    /**
     * Lookup puts the id in the path, so Lookup(42) requests /doctors/42 under baseUrl.
     */
    override val path: String
        get() = when (this) {
            is Search -> "/search"
            is Names -> "/names"
            is Facets -> "/facets"
            is Specialties -> "/specialties"
            is Lookup -> "/doctors/$id"
        }

    /**
     * The four query routes send the same name/value list from toList, so one parameters object
     * can drive search, names, facets and specialties alike. Lookup sends no parameters.
     */
    override val params: List<Pair<String, Any?>>?
        get() = when (this) {
            is Search -> parameters.toList()
            is Names -> parameters.toList()
            is Facets -> parameters.toList()
            is Specialties -> parameters.toList()
            is Lookup -> null
        }

    override val bytes: ByteArray?
        get() = null

    override val body: String?
        get() = null

    override val headers: Map<String, HeaderValues>?
        get() = mapOf("Accept" to listOf("application/json"))
}
