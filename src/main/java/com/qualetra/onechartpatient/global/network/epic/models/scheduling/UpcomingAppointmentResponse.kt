/*
 * Describes the JSON body of an upcoming-appointments reply so that Gson can turn it into a
 * read-only tree of Kotlin data classes. Gson matches each JSON key to the field whose
 * @field:SerializedName value equals it. The annotation targets the backing field because Gson
 * reads fields, not constructor parameters or getters. Every property is nullable, so a missing or
 * null key yields null instead of a failure, and callers must null-check at each level. The nested
 * classes are plain nested (not inner) classes, so Gson can create each one without an outer
 * instance; no logic runs beyond what data classes generate.
 */
package com.qualetra.onechartpatient.global.network.epic.models.scheduling

import com.google.gson.annotations.SerializedName

/**
 * Root object. Errors is typed Any?, so Gson fills it with whatever JSON value arrives (string,
 * number, boolean, list or map), and callers must type-check it before use. An empty Appointments
 * array gives an empty list, while an absent key gives null, so both cases need handling.
 */
data class UpcomingAppointmentResponse(

    @field:SerializedName("Appointments")
    val appointments: List<Appointment>?,

    @field:SerializedName("Errors")
    val errors: Any?,

    @field:SerializedName("NeedDemographicUpdate")
    val needDemographicUpdate: Boolean?
) {
    /**
     * One entry of appointments. Date and Time arrive as separate unparsed strings, so any date
     * arithmetic needs the caller to combine and parse them. Duration and CancelType are Ints, so
     * a JSON value such as 30.5 makes Gson throw during parsing instead of leaving null.
     * eCheckInStatus has no SerializedName, so Gson expects the key spelled exactly eCheckInStatus
     * unless the Gson instance sets a naming policy. Fields typed Any? come back as whatever JSON
     * type was sent.
     */
    data class Appointment(

        @field:SerializedName("ArrivalReason")
        val arrivalReason: Any?,

        @field:SerializedName("ArrivalTime")
        val arrivalTime: Any?,

        @field:SerializedName("CanConfirm")
        val canConfirm: Boolean?,

        @field:SerializedName("CancelRequestSent")
        val cancelRequestSent: Boolean?,

        @field:SerializedName("CancelType")
        val cancelType: Int?,

        @field:SerializedName("ConfirmInstant")
        val confirmInstant: Any?,

        @field:SerializedName("ContactIDs")
        val contactIDs: List<ContactID>?,

        @field:SerializedName("Copay")
        val copay: Copay?,

        @field:SerializedName("Date")
        val date: String?,

        @field:SerializedName("Duration")
        val duration: Int?,

        val eCheckInStatus: ECheckInStatus?,

        @field:SerializedName("IsSurgery")
        val isSurgery: Boolean?,

        @field:SerializedName("PatientInstructions")
        val patientInstructions: List<Any?>?,

        @field:SerializedName("ProviderDepartments")
        val providerDepartments: List<ProviderDepartment>?,

        @field:SerializedName("Questionnaires")
        val questionnaires: List<Questionnaire>?,

        @field:SerializedName("SurgeryTimeOfDay")
        val surgeryTimeOfDay: Any?,

        @field:SerializedName("Time")
        val time: String?,

        @field:SerializedName("VisitType")
        val visitType: VisitType?
    ) {
        /**
         * Both ID and Type are strings, so a numeric JSON ID still lands as text. Although it has
         * the same shape as the other ID classes, it is a distinct type, so values cannot be
         * assigned between them.
         */
        data class ContactID(

            @field:SerializedName("ID")
            val iD: String?,

            @field:SerializedName("Type")
            val type: String?
        )

        /**
         * Amount is a String, not a number, so formatting or summing it requires the caller to
         * parse it first. AskPatient is untyped and holds whatever JSON value appears.
         */
        data class Copay(

            @field:SerializedName("Amount")
            val amount: String?,

            @field:SerializedName("AskPatient")
            val askPatient: Any?,

            @field:SerializedName("PaymentStatus")
            val paymentStatus: String?
        )

        /**
         * Inside this class, status resolves to the Status class declared at its end, not to
         * ECheckInStep.Status, because Kotlin looks up a simple name from the enclosing scope
         * outward and ECheckInStep's nested classes are not in scope here. eCheckInSteps has no
         * SerializedName, like eCheckInStatus, and relies on the raw field name as its JSON key.
         */
        data class ECheckInStatus(

            @field:SerializedName("Barcode")
            val barcode: String?,

            @field:SerializedName("DateAvailable")
            val dateAvailable: Any?,

            val eCheckInSteps: List<ECheckInStep>?,

            @field:SerializedName("Status")
            val status: Status?
        ) {
            /**
             * Within this class, Status and Step name the two classes nested below.
             * CompletedInstant stays an unparsed string.
             */
            data class ECheckInStep(

                @field:SerializedName("CompletedInstant")
                val completedInstant: String?,

                @field:SerializedName("Status")
                val status: Status?,

                @field:SerializedName("Step")
                val step: Step?
            ) {
                /**
                 * Number is a String, so comparing it with a code needs a string such as "1"
                 * rather than the integer 1.
                 */
                data class Status(

                    @field:SerializedName("Abbreviation")
                    val abbreviation: String?,

                    @field:SerializedName("Number")
                    val number: String?,

                    @field:SerializedName("Title")
                    val title: String?
                )

                /**
                 * Step has the same three fields as Status but is a separate class, so the
                 * generated equals between a Step and a Status is always false, even when the
                 * values are identical.
                 */
                data class Step(

                    @field:SerializedName("Abbreviation")
                    val abbreviation: String?,

                    @field:SerializedName("Number")
                    val number: String?,

                    @field:SerializedName("Title")
                    val title: String?
                )
            }

            /**
             * This is the overall status referenced by ECheckInStatus.status. It mirrors
             * ECheckInStep.Status field for field but is a different class, so code written for
             * one needs mapping to work on the other.
             */
            data class Status(

                @field:SerializedName("Abbreviation")
                val abbreviation: String?,

                @field:SerializedName("Number")
                val number: String?,

                @field:SerializedName("Title")
                val title: String?
            )
        }

        /**
         * Department and provider are each nullable on their own, so an entry may carry only one
         * of them.
         */
        data class ProviderDepartment(

            @field:SerializedName("Department")
            val department: Department?,

            @field:SerializedName("Provider")
            val provider: Provider?
        ) {
            /**
             * Inside this class, ID means Department.ID below, not Provider.ID. Each element of
             * locationInstructions is deserialized as whatever JSON value appears, and the list
             * may itself contain nulls.
             */
            data class Department(

                @field:SerializedName("Address")
                val address: Address?,

                @field:SerializedName("IDs")
                val iDs: List<ID>?,

                @field:SerializedName("LocationInstructions")
                val locationInstructions: List<Any?>?,

                @field:SerializedName("Name")
                val name: String?,

                @field:SerializedName("OfficialTimeZone")
                val officialTimeZone: OfficialTimeZone?,

                @field:SerializedName("Phones")
                val phones: List<Phone>?,

                @field:SerializedName("Specialty")
                val specialty: Specialty?
            ) {
                /**
                 * StreetAddress keeps its lines in JSON order, and joining them for display is
                 * left to the caller. Country, County, District and State are structured objects,
                 * while the remaining parts are plain strings.
                 */
                data class Address(

                    @field:SerializedName("City")
                    val city: String?,

                    @field:SerializedName("Country")
                    val country: Country?,

                    @field:SerializedName("County")
                    val county: County?,

                    @field:SerializedName("District")
                    val district: District?,

                    @field:SerializedName("HouseNumber")
                    val houseNumber: String?,

                    @field:SerializedName("PostalCode")
                    val postalCode: String?,

                    @field:SerializedName("State")
                    val state: State?,

                    @field:SerializedName("StreetAddress")
                    val streetAddress: List<String>?
                ) {
                    /**
                     * Gson binds these by key name alone, so Country, County, District and State
                     * accept identical JSON and differ only in the property that holds them.
                     */
                    data class Country(

                        @field:SerializedName("Abbreviation")
                        val abbreviation: String?,

                        @field:SerializedName("Number")
                        val number: String?,

                        @field:SerializedName("Title")
                        val title: String?
                    )

                    data class County(

                        @field:SerializedName("Abbreviation")
                        val abbreviation: String?,

                        @field:SerializedName("Number")
                        val number: String?,

                        @field:SerializedName("Title")
                        val title: String?
                    )

                    data class District(

                        @field:SerializedName("Abbreviation")
                        val abbreviation: String?,

                        @field:SerializedName("Number")
                        val number: String?,

                        @field:SerializedName("Title")
                        val title: String?
                    )

                    data class State(

                        @field:SerializedName("Abbreviation")
                        val abbreviation: String?,

                        @field:SerializedName("Number")
                        val number: String?,

                        @field:SerializedName("Title")
                        val title: String?
                    )
                }

                /**
                 * A department can list several identifiers, each tagged by Type, so picking one
                 * means filtering iDs by the wanted type.
                 */
                data class ID(

                    @field:SerializedName("ID")
                    val iD: String?,

                    @field:SerializedName("Type")
                    val type: String?
                )

                /**
                 * The time zone is kept as text and is not converted to a java.time ZoneId here,
                 * so Date and Time stay unzoned unless the caller applies it.
                 */
                data class OfficialTimeZone(

                    @field:SerializedName("Abbreviation")
                    val abbreviation: String?,

                    @field:SerializedName("Number")
                    val number: String?,

                    @field:SerializedName("Title")
                    val title: String?
                )

                /**
                 * Number is text, so leading zeros, punctuation and extensions survive exactly as
                 * sent.
                 */
                data class Phone(

                    @field:SerializedName("Number")
                    val number: String?,

                    @field:SerializedName("Type")
                    val type: String?
                )

                /**
                 * Specialty adds ExternalName to the usual abbreviation, number and title fields.
                 */
                data class Specialty(

                    @field:SerializedName("Abbreviation")
                    val abbreviation: String?,

                    @field:SerializedName("ExternalName")
                    val externalName: String?,

                    @field:SerializedName("Number")
                    val number: String?,

                    @field:SerializedName("Title")
                    val title: String?
                )
            }

            /**
             * websiteURL is Any? while photoURL is a String, so only photoURL can be used as text
             * directly. Here iDs resolves to Provider.ID, nested below.
             */
            data class Provider(

                @field:SerializedName("IDs")
                val iDs: List<ID>?,

                @field:SerializedName("Name")
                val name: String?,

                @field:SerializedName("PhotoURL")
                val photoURL: String?,

                @field:SerializedName("WebsiteURL")
                val websiteURL: Any?
            ) {
                data class ID(

                    @field:SerializedName("ID")
                    val iD: String?,

                    @field:SerializedName("Type")
                    val type: String?
                )
            }
        }

        /**
         * Status and Type are free strings with no enum, so an unknown value from the server still
         * parses without error.
         */
        data class Questionnaire(

            @field:SerializedName("Context")
            val context: Context?,

            @field:SerializedName("IDs")
            val iDs: List<ID>?,

            @field:SerializedName("Name")
            val name: String?,

            @field:SerializedName("Status")
            val status: String?,

            @field:SerializedName("Type")
            val type: String?
        ) {
            /**
             * Token is kept as an opaque string alongside its Name.
             */
            data class Context(

                @field:SerializedName("Name")
                val name: String?,

                @field:SerializedName("Token")
                val token: String?
            )

            /**
             * This is the ID type that Questionnaire.iDs resolves to, scoped to this class.
             */
            data class ID(

                @field:SerializedName("ID")
                val iD: String?,

                @field:SerializedName("Type")
                val type: String?
            )
        }

        /**
         * Within this class, ID refers to VisitType.ID, declared at its end.
         */
        data class VisitType(

            @field:SerializedName("Groupers")
            val groupers: Groupers?,

            @field:SerializedName("IDs")
            val iDs: List<ID>?,

            @field:SerializedName("Name")
            val name: String?
        ) {
            /**
             * Holds two parallel key/value lists. Category entries carry a structured Value, and
             * free-text entries carry a plain String, so a lookup by key must search the list
             * whose value shape matches.
             */
            data class Groupers(

                @field:SerializedName("ReportGroupersCategory")
                val reportGroupersCategory: List<ReportGroupersCategory>?,

                @field:SerializedName("ReportGroupersFreeText")
                val reportGroupersFreeText: List<ReportGroupersFreeText>?
            ) {
                /**
                 * Because these entries form a list rather than a map, duplicate keys are all kept
                 * and their order follows the JSON.
                 */
                data class ReportGroupersCategory(

                    @field:SerializedName("Key")
                    val key: String?,

                    @field:SerializedName("Value")
                    val value: Value?
                ) {
                    /**
                     * CID and ID are separate strings, and nothing here relates one to the other.
                     */
                    data class Value(

                        @field:SerializedName("Abbreviation")
                        val abbreviation: String?,

                        @field:SerializedName("CID")
                        val cID: String?,

                        @field:SerializedName("ID")
                        val iD: String?,

                        @field:SerializedName("Title")
                        val title: String?
                    )
                }

                /**
                 * Value is a String, so if the JSON holds an object at this key, Gson throws while
                 * parsing.
                 */
                data class ReportGroupersFreeText(

                    @field:SerializedName("Key")
                    val key: String?,

                    @field:SerializedName("Value")
                    val value: String?
                )
            }

            /**
             * This is the fourth separate two-string ID shape in the file; VisitType.iDs resolves
             * to it.
             */
            data class ID(

                @field:SerializedName("ID")
                val iD: String?,

                @field:SerializedName("Type")
                val type: String?
            )
        }
    }
}
