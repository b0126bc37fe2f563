/*
 * Models a FHIR conformance statement as nested immutable data classes. The top level holds server
 * metadata and a list of REST entries. Each REST entry lists the resource types it serves, with
 * their allowed interactions and search parameters, plus a security block of extension URLs and
 * service codings. Every property is non-nullable, so every field must be supplied to build an
 * instance.
 */
package com.qualetra.onechartpatient.global.network.epic.models.oauth

data class FHIRConformanceResponse(
    val acceptUnknown: String,
    val copyright: String,
    val date: String,
    val experimental: Boolean,
    val fhirVersion: String,
    val format: List<String>,
    val id: String,
    val kind: String,
    val resourceType: String,
    val rest: List<Rest>,
    val software: Software,
    val status: String,
    val url: String,
    val version: String
) {
    /**
     * One REST capability block; resource holds per-type support entries.
     */
    data class Rest(
        val mode: String,
        val resource: List<Resource>,
        val security: Security
    ) {
        /**
         * conditionalDelete is a String, unlike the Boolean conditionalCreate and
         * conditionalUpdate flags.
         */
        data class Resource(
            val conditionalCreate: Boolean,
            val conditionalDelete: String,
            val conditionalUpdate: Boolean,
            val interaction: List<Interaction>,
            val readHistory: Boolean,
            val searchParam: List<SearchParam>,
            val type: String,
            val updateCreate: Boolean
        ) {
            data class Interaction(
                val code: String
            )

            data class SearchParam(
                val documentation: String,
                val name: String,
                val type: String
            )
        }

        data class Security(
            val cors: Boolean,
            val extension: List<SecurityExtension>,
            val service: List<Service>
        ) {
            /**
             * An outer url groups inner url and valueUri pairs.
             */
            data class SecurityExtension(
                val extension: List<ExtensionExtension>,
                val url: String
            ) {
                data class ExtensionExtension(
                    val url: String,
                    val valueUri: String
                )
            }

            data class Service(
                val coding: List<Coding>,
                val text: String
            ) {
                data class Coding(
                    val code: String,
                    val display: String,
                    val system: String
                )
            }
        }
    }

    /**
     * releaseDate is kept as raw text, not parsed into a date type.
     */
    data class Software(
        val name: String,
        val releaseDate: String,
        val version: String
    )
}
