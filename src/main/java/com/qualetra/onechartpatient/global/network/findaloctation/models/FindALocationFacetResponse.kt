/*
 * Holds a search facet response that Gson builds from JSON using each field's SerializedName key;
 * five facets are String-to-Int maps, and provider type is a nested object.
 */
package com.qualetra.onechartpatient.global.network.findaloctation.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FindALocationFacetResponse (
    @SerializedName("campus")
    val campus: Map<String, Int>,
    @SerializedName("city")
    val city: Map<String, Int>,
    @SerializedName("location_category")
    val locationCategory: Map<String, Int>,
    @SerializedName("provider_type")
    val providerType: ProviderType,
    @SerializedName("service")
    val service: Map<String, Int>,
    @SerializedName("specialty")
    val specialty: Map<String, Int>
): Serializable {
    /**
     * primaryCare is read from the hyphenated key primary-care, while specialist has no annotation
     * and so uses its own name as its key.
     */
    data class ProviderType(
        @SerializedName("primary-care")
        val primaryCare: Int,
        val specialist: Int
    ) : Serializable
}
