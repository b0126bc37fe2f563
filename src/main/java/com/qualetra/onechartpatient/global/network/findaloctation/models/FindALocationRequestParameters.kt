/*
 * Collects optional search parameters in mutable fields and flattens them into name/value pairs
 * through toList for a request.
 */
package com.qualetra.onechartpatient.global.network.findaloctation.models

data class FindALocationRequestParameters(
    var keywords: String? = null,
    var services: Array<String>? = null,
    var location_categories: Array<String>? = null,
    var campus: Array<String>? = null,
    var page: Int? = null,
    var near: Int? = null,
    var sort: String? = null
) {
    // Request parameters as name/value pairs; sort is not included
    fun toList(): List<Pair<String, Any?>> = listOf(
        Pair("keywords", keywords),
        Pair("page", page),
        Pair("service", services),
        Pair("location_category", location_categories),
        Pair("campus", campus),
        Pair("near", near),
    )
}
