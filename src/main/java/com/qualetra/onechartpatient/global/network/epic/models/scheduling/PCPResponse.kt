/*
 * Describes a nested JSON payload that Gson maps through capitalized SerializedName keys. The
 * response holds an optional error code and a list of PCP entries. Each PCP lists departments, and
 * each department lists locations.
 */
package com.qualetra.onechartpatient.global.network.epic.models.scheduling

import com.google.gson.annotations.SerializedName

/**
 * Every field at every level is nullable, so callers must check for missing keys and lists.
 */
data class PCPResponse(

    @SerializedName("ErrorCode")
    val errorCode: String?,

    @SerializedName("PCPs")
    val PCPs: List<PCP>?
) {
    data class PCP(
        @SerializedName("Departments")
        val departments: List<Department>?,

        @SerializedName("ID")
        val iD: String?,

        @SerializedName("Name")
        val name: String?,

        @SerializedName("Type")
        val type: String?
    ) {

        data class Department(
            @SerializedName("Center")
            val center: String?,

            @SerializedName("ID")
            val iD: String?,

            @SerializedName("Locations")
            val locations: List<Location>?,

            @SerializedName("Name")
            val name: String?
        ) {

            /**
             * Location is the innermost level and carries only a name and a type.
             */
            data class Location(
                @SerializedName("Name")
                val name: String?,

                @SerializedName("Type")
                val type: String?
            )
        }
    }
}
