/*
 * Describes the JSON body of a past-appointments response as nested Kotlin data classes, which
 * Gson fills by matching each @SerializedName key to its property. Data flows one way, from the
 * JSON into these objects: the response holds appointments plus a NextPosition string, each
 * appointment holds contact IDs and provider/department pairs, and those nest the department's
 * address, time zone, phones, specialty and the provider's IDs. There are no methods beyond those
 * a data class generates, so there is no shared state and no required call order. Every property
 * is nullable, so a key absent from the JSON is left as null.
 */
package com.qualetra.onechartpatient.global.network.epic.models.scheduling

import com.google.gson.annotations.SerializedName

/**
 * An absent Appointments key gives null, while an empty JSON array gives an empty list, so callers
 * must handle both. NextPosition is kept as a raw string and is not interpreted here.
 */
data class PastAppointmentsResponse(
    @SerializedName("Appointments")
    val appointments: List<Appointment>?,
    @SerializedName("NextPosition")
    val nextPosition: String?
) {
    /**
     * Date and Time are separate strings and are not parsed. Each Boolean flag is nullable, so a
     * missing key yields null rather than false, and a check such as isSurgery == true treats null
     * as not set.
     */
    data class Appointment(
        @SerializedName("ContactIDs")
        val contactIDs: List<ContactID>?,
        @SerializedName("Date")
        val date: String?,
        @SerializedName("HospitalOutpatientVisitType")
        val hospitalOutpatientVisitType: String?,
        @SerializedName("IsClinicalInformationAvailable")
        val isClinicalInformationAvailable: Boolean?,
        @SerializedName("IsEmergencyDepartmentVisit")
        val isEmergencyDepartmentVisit: Boolean?,
        @SerializedName("IsExternalOwned")
        val isExternalOwned: Boolean?,
        @SerializedName("IsSurgery")
        val isSurgery: Boolean?,
        @SerializedName("ProviderDepartments")
        val providerDepartments: List<ProviderDepartment>?,
        @SerializedName("Time")
        val time: String?,
        @SerializedName("VisitDescription")
        val visitDescription: String?
    ) {
        /**
         * An appointment can carry several ContactID entries, so code that looks one up by its
         * Type string must decide which match to use.
         */
        data class ContactID(
            @SerializedName("ID")
            val iD: String?,
            @SerializedName("Type")
            val type: String?
        )

        /**
         * Each entry pairs one department with one provider, and either side may be null on its
         * own.
         */
        data class ProviderDepartment(
            @SerializedName("Department")
            val department: Department?,
            @SerializedName("Provider")
            val provider: Provider?
        ) {
            /**
             * LocationInstructions and Phones allow null elements, so JSON such as [null, "Lobby
             * B"] becomes a two-element list whose first element is null.
             */
            data class Department(
                @SerializedName("Address")
                val address: Address?,
                @SerializedName("IDs")
                val iDs: List<ID>?,
                @SerializedName("LocationInstructions")
                val locationInstructions: List<String?>?,
                @SerializedName("Name")
                val name: String?,
                @SerializedName("OfficialTimeZone")
                val officialTimeZone: OfficialTimeZone?,
                @SerializedName("Phones")
                val phones: List<Phone?>?,
                @SerializedName("Specialty")
                val specialty: Specialty?
            ) {
                /**
                 * StreetAddress holds one string per address line. Country, county, district and
                 * state are nested coded objects rather than plain strings.
                 */
                data class Address(
                    @SerializedName("City")
                    val city: String?,
                    @SerializedName("Country")
                    val country: Country?,
                    @SerializedName("County")
                    val county: County?,
                    @SerializedName("District")
                    val district: District?,
                    @SerializedName("HouseNumber")
                    val houseNumber: String?,
                    @SerializedName("PostalCode")
                    val postalCode: String?,
                    @SerializedName("State")
                    val state: State?,
                    @SerializedName("StreetAddress")
                    val streetAddress: List<String?>?
                ) {
                    /**
                     * Country, County, District and State have the same Abbreviation/Number/Title
                     * shape but are separate types, so one cannot be passed where another is
                     * expected. Number stays a String and is never converted to an integer.
                     */
                    data class Country(
                        @SerializedName("Abbreviation")
                        val abbreviation: String?,
                        @SerializedName("Number")
                        val number: String?,
                        @SerializedName("Title")
                        val title: String?
                    )

                    data class County(
                        @SerializedName("Abbreviation")
                        val abbreviation: String?,
                        @SerializedName("Number")
                        val number: String?,
                        @SerializedName("Title")
                        val title: String?
                    )

                    data class District(
                        @SerializedName("Abbreviation")
                        val abbreviation: String?,
                        @SerializedName("Number")
                        val number: String?,
                        @SerializedName("Title")
                        val title: String?
                    )

                    data class State(
                        @SerializedName("Abbreviation")
                        val abbreviation: String?,
                        @SerializedName("Number")
                        val number: String?,
                        @SerializedName("Title")
                        val title: String?
                    )
                }

                /**
                 * This ID belongs to Department and is a different type from Provider.ID, even
                 * though both have the same two fields.
                 */
                data class ID(
                    @SerializedName("ID")
                    val iD: String?,
                    @SerializedName("Type")
                    val type: String?
                )

                /**
                 * Kept in the same coded form as the address parts and not converted to a
                 * java.time zone.
                 */
                data class OfficialTimeZone(
                    @SerializedName("Abbreviation")
                    val abbreviation: String?,
                    @SerializedName("Number")
                    val number: String?,
                    @SerializedName("Title")
                    val title: String?
                )

                data class Phone(
                    @SerializedName("Number")
                    val number: String?,
                    @SerializedName("Type")
                    val type: String?
                )

                /**
                 * Adds ExternalName to the coded shape used by the other lookup types.
                 */
                data class Specialty(
                    @SerializedName("Abbreviation")
                    val abbreviation: String?,
                    @SerializedName("ExternalName")
                    val externalName: String?,
                    @SerializedName("Number")
                    val number: String?,
                    @SerializedName("Title")
                    val title: String?
                )
            }

            /**
             * websiteURL is typed Any?, so Gson picks the runtime type from the JSON. A string
             * becomes a String, a number becomes a Double, and an object becomes a map, so callers
             * must check the type before using it.
             */
            data class Provider(
                @SerializedName("IDs")
                val iDs: List<ID?>?,
                @SerializedName("Name")
                val name: String?,
                @SerializedName("PhotoURL")
                val photoURL: String?,
                @SerializedName("WebsiteURL")
                val websiteURL: Any?
            ) {
                data class ID(
                    @SerializedName("ID")
                    val iD: String?,
                    @SerializedName("Type")
                    val type: String?
                )
            }
        }
    }
}
