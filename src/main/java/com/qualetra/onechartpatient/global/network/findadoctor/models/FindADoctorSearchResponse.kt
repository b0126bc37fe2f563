/*
 * Data model for a doctor-search response, filled by Gson from JSON. The top-level object holds a
 * list of Doctor records, and each Doctor nests lists or single objects of small value classes for
 * affiliations, education, locations, specialties, media and links. Gson matches each field to the
 * JSON key given in @SerializedName, or to the Kotlin property name when there is no annotation.
 * Every class implements Serializable, so a whole response or a single Doctor can go through Java
 * serialization as long as the values inside Any-typed fields can too.
 */
package com.qualetra.onechartpatient.global.network.findadoctor.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson sets fields by reflection rather than through this constructor, so a key missing from the
 * JSON leaves its property null even though its Kotlin type is non-null.
 */
data class FindADoctorSearchResponse(
    val doctors: List<Doctor>
): Serializable {
    data class Doctor(
        val affiliations: List<Affiliation>,
        @SerializedName("aggregate_rating")
        val aggregateRating: ArrayList<Any>,
        val appointmentCta: AppointmentCta,
        @SerializedName("birth_date")
        val birthDate: String,
        @SerializedName("call_for_appointment")
        val callForAppointment: Boolean,
        @SerializedName("can_perform_surgeries_at")
        val canPerformSurgeriesAt: List<CanPerformSurgeriesAt>,
        @SerializedName("degree_type")
        val degreeType: String,
        @SerializedName("doesnt_accept")
        val doesntAccept: Boolean,
        val education: List<Education>,
        val email: String,
        @SerializedName("first_name")
        val firstName: String,
        val gender: String,
        val image: List<Image>,
        @SerializedName("index_extra")
        val indexExtra: String,
        val interests: String,
        @SerializedName("is_academic")
        val isAcademic: Boolean,
        @SerializedName("is_active")
        val isActive: Boolean,
        @SerializedName("is_advanced_practice_provider")
        val isAdvancedPracticeProvider: Boolean,
        @SerializedName("is_hospitalist")
        val isHospitalist: Any,
        @SerializedName("is_private_practice")
        val isPrivatePractice: Boolean,
        @SerializedName("last_name")
        val lastName: String,
        val locations: List<Location>,
        val metatag: Metatag,
        @SerializedName("middle_name")
        val middleName: String,
        val noRatings: String,
        val npi: Long,
        @SerializedName("number_ratings")
        val numberRatings: ArrayList<Any>,
        @SerializedName("orig_date")
        val origDate: String,
        val path: List<Path>,
        @SerializedName("physician_type")
        val physicianType: String,
        @SerializedName("request_an_appointment")
        val requestAnAppointment: Boolean,
        @SerializedName("request_an_appointment_link")
        val requestAnAppointmentLink: List<RequestAnAppointmentLink>,
        val research: String,
        @SerializedName("schedule_appointment")
        val scheduleAppointment: List<ScheduleAppointment>,
        @SerializedName("skip_import")
        val skipImport: Boolean,
        val specialties: List<Specialty>,
        val treatments: List<Treatment>,
        val video: List<Video>
    ): Serializable {
        // Wraps one affiliation as a single string under the key value.
        data class Affiliation(
            val value: String
        ): Serializable

        // Holds a call-to-action label and its target URL, read from the unannotated
        // appointmentCta key.
        data class AppointmentCta(
            val text: String,
            val url: String
        ): Serializable

        // Points to another entity by target_id, target_type and target_uuid, with label and url
        // for display. Treatment has the same fields.
        data class CanPerformSurgeriesAt(
            val label: String,
            @SerializedName("target_id")
            val targetId: Int,
            @SerializedName("target_type")
            val targetType: String,
            @SerializedName("target_uuid")
            val targetUuid: String,
            val url: String
        ): Serializable

        // Start and end dates stay raw strings; nothing in this model parses them.
        data class Education(
            val degree: String,
            @SerializedName("education_name")
            val educationName: String,
            @SerializedName("end_date")
            val endDate: String,
            val graduated: Boolean,
            @SerializedName("school_type")
            val schoolType: String,
            val specialty: String,
            @SerializedName("start_date")
            val startDate: String
        ): Serializable

        // Has the same reference fields as CanPerformSurgeriesAt, plus a description and a display
        // flag.
        data class Image(
            val description: String,
            val display: Boolean,
            val label: String,
            @SerializedName("target_id")
            val targetId: Int,
            @SerializedName("target_type")
            val targetType: String,
            @SerializedName("target_uuid")
            val targetUuid: String,
            val url: String
        ): Serializable

        // One place where the doctor practises. Hours come as a list, but phone numbers come as a
        // single FieldPhoneNumbers object. isPrimary marks the main location among those in
        // Doctor.locations.
        data class Location(
            @SerializedName("drupal_location_id")
            val drupalLocationId: Int,
            @SerializedName("field_directions")
            val fieldDirections: String,
            @SerializedName("field_display_address")
            val fieldDisplayAddress: String,
            @SerializedName("field_hours")
            val fieldHours: List<FieldHour>,
            @SerializedName("field_hours_schema")
            val fieldHoursSchema: String,
            @SerializedName("field_location")
            val fieldLocation: FieldLocation,
            @SerializedName("field_location_image")
            val fieldLocationImage: String,
            @SerializedName("field_parent_location")
            val fieldParentLocation: String,
            @SerializedName("field_phone_numbers")
            val fieldPhoneNumbers: FieldPhoneNumbers,
            @SerializedName("is_primary")
            val isPrimary: Boolean,
            val label: String,
            @SerializedName("location_id")
            val locationId: Int,
            val url: String
        ): Serializable {
            /**
             * One row of opening hours, pairing a label with its text.
             */
            data class FieldHour(
                val label: String,
                val text: String
            ): Serializable

            data class FieldLocation(
                @SerializedName("lat")
                val lat: String,
                @SerializedName("lat_cos")
                val latCos: String,
                @SerializedName("lat_sin")
                val latSin: String,
                @SerializedName("lng")
                val lng: String,
                @SerializedName("lng_rad")
                val lngRad: String
            ): Serializable

            /**
             * A single name and phone pair, not a list.
             */
            data class FieldPhoneNumbers(
                val name: String,
                val phone: String
            ): Serializable
        }

        // Holds the page title and canonical URL for the doctor's profile.
        data class Metatag(
            @SerializedName("canonical_url")
            val canonicalUrl: String,
            val title: String
        ): Serializable

        // An alias with its language code; pid must fit in an Int.
        data class Path(
            val alias: String,
            val langcode: String,
            val pid: Int
        ): Serializable

        // Options are untyped: Gson turns each JSON object in the list into a map.
        data class RequestAnAppointmentLink(
            val options: List<Any>
        ): Serializable

        // Has the same untyped options shape as RequestAnAppointmentLink.
        data class ScheduleAppointment(
            val options: List<Any>
        ): Serializable

        // A doctor can list several specialties. isPrimary and isBoardCertified are separate
        // flags, so any combination of the two can occur.
        data class Specialty(
            @SerializedName("is_board_certified")
            val isBoardCertified: Boolean,
            @SerializedName("is_primary")
            val isPrimary: Boolean,
            val label: String,
            @SerializedName("specialty_id")
            val specialtyId: Int
        ): Serializable

        // Has the same field shape as CanPerformSurgeriesAt.
        data class Treatment(
            val label: String,
            @SerializedName("target_id")
            val targetId: Int,
            @SerializedName("target_type")
            val targetType: String,
            @SerializedName("target_uuid")
            val targetUuid: String,
            val url: String
        ): Serializable

        // Holds a video's title and description; value is kept as an opaque string.
        data class Video(
            val description: String,
            val title: String,
            val value: String
        ): Serializable
    }
}
