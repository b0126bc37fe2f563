/*
 * Describes the JSON body of a single provider lookup as data classes that Gson fills:
 * FindADoctorLookupResponse holds the profile, and each nested class types one of its fields. Most
 * fields arrive as arrays of one-key objects, so a scalar such as the first name is read as
 * firstName.firstOrNull()?.value, and an empty array means no value was sent. @SerializedName maps
 * the snake_case keys, while unannotated properties such as appointmentCta, metatag and noRatings
 * must match their JSON keys exactly. Gson fills these classes by reflection without running
 * Kotlin's null checks, so a missing key leaves even a non-null property null.
 */
package com.qualetra.onechartpatient.global.network.findadoctor.models

import com.google.gson.annotations.SerializedName

/**
 * Only appointmentCta, metatag and noRatings are not lists, and a JSON scalar sent where a list is
 * declared makes Gson throw JsonSyntaxException. Elements of the List<Any> properties come back as
 * Gson's own types: String, Boolean, Double for numbers and LinkedTreeMap for objects.
 */
data class FindADoctorLookupResponse(
    val affiliations: List<Affiliation>,
    @SerializedName("aggregate_rating")
    val aggregateRating: List<Any>,
    val appointmentCta: AppointmentCta,
    @SerializedName("birth_date")
    val birthDate: List<BirthDate>,
    @SerializedName("call_for_appointment")
    val callForAppointment: List<CallForAppointment>,
    @SerializedName("can_perform_surgeries_at")
    val canPerformSurgeriesAt: List<Any>,
    @SerializedName("degree_type")
    val degreeType: List<DegreeType>,
    @SerializedName("doesnt_accept")
    val doesntAccept: List<DoesntAccept>,
    val education: List<Education>,
    val email: List<Email>,
    @SerializedName("first_name")
    val firstName: List<FirstName>,
    val gender: List<Gender>,
    val id: List<Id>,
    val image: List<Image>,
    @SerializedName("index_extra")
    val indexExtra: List<IndexExtra>,
    val insurance: List<Insurance>,
    val interests: List<Interest>,
    @SerializedName("is_academic")
    val isAcademic: List<IsAcademic>,
    @SerializedName("is_active")
    val isActive: List<IsActive>,
    @SerializedName("is_advanced_practice_provider")
    val isAdvancedPracticeProvider: List<IsAdvancedPracticeProvider>,
    @SerializedName("is_hospitalist")
    val isHospitalist: List<IsHospitalist>,
    @SerializedName("is_private_practice")
    val isPrivatePractice: List<IsPrivatePractice>,
    @SerializedName("last_name")
    val lastName: List<LastName>,
    val locations: List<Location>,
    val metatag: Metatag,
    @SerializedName("middle_name")
    val middleName: List<MiddleName>,
    val nickname: List<Any>,
    val noRatings: String,
    val npi: List<Npi>,
    @SerializedName("number_ratings")
    val numberRatings: List<Any>,
    @SerializedName("orig_date")
    val origDate: List<OrigDate>,
    val path: List<Path>,
    @SerializedName("physician_type")
    val physicianType: List<PhysicianType>,
    @SerializedName("provider_type")
    val providerType: List<Any>,
    @SerializedName("request_an_appointment")
    val requestAnAppointment: List<RequestAnAppointment>,
    @SerializedName("request_an_appointment_link")
    val requestAnAppointmentLink: List<RequestAnAppointmentLink>,
    val research: List<Research>,
    @SerializedName("schedule_appointment")
    val scheduleAppointment: List<ScheduleAppointment>,
    @SerializedName("skip_import")
    val skipImport: List<SkipImport>,
    val specialties: List<Specialty>,
    @SerializedName("suffix_name")
    val suffixName: List<Any>,
    val treatments: List<Treatment>,
    val video: List<Video>
) {
    data class Affiliation(
        val value: String
    )

    // A single object, not a list, so text and url always come as a pair.
    data class AppointmentCta(
        val text: String,
        val url: String
    )

    data class BirthDate(
        val value: String
    )

    // As with the other one-Boolean wrappers, an empty list means no value was sent, which callers
    // should keep apart from an explicit false.
    data class CallForAppointment(
        val value: Boolean
    )

    data class DegreeType(
        val value: String
    )

    data class DoesntAccept(
        val value: Boolean
    )

    // Dates stay strings exactly as sent, so sorting entries by startDate compares text, not
    // dates.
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
    )

    data class Email(
        val value: String
    )

    data class FirstName(
        val value: String
    )

    data class Gender(
        val value: String
    )

    // Gson reads value as an Int, so an id above 2147483647 or with a fraction, such as 1.5, fails
    // the whole parse with JsonSyntaxException.
    data class Id(
        val value: Int
    )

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
    )

    data class IndexExtra(
        val format: String,
        val processed: String,
        val value: String
    )

    // format and value are untyped, so a JSON null or any shape parses, while processed must be a
    // string or null.
    data class Insurance(
        val format: Any?,
        val processed: String,
        val value: Any?
    )

    // Same shape and parsing rules as Insurance.
    data class Interest(
        val format: Any?,
        val processed: String,
        val value: Any?
    )

    data class IsAcademic(
        val value: Boolean
    )

    data class IsActive(
        val value: Boolean
    )

    data class IsAdvancedPracticeProvider(
        val value: Boolean
    )

    data class IsHospitalist(
        val value: Boolean
    )

    data class IsPrivatePractice(
        val value: Boolean
    )

    data class LastName(
        val value: String
    )

    // A profile may list several locations, and isPrimary is a per-location flag:
    // locations.firstOrNull { it.isPrimary } returns null if none is flagged.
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
    ) {
        data class FieldHour(
            val label: String,
            val text: String
        )

        data class FieldLocation(
            val data: Any?,
            val lat: String,
            @SerializedName("lat_cos")
            val latCos: String,
            @SerializedName("lat_sin")
            val latSin: String,
            val lng: String,
            @SerializedName("lng_rad")
            val lngRad: String
        )

        // A single object per location, not a list, so each location carries one name and phone
        // pair.
        data class FieldPhoneNumbers(
            val name: String,
            val phone: String
        )
    }

    // Wraps one Value object, so the canonical URL is reached as metatag.value.canonicalUrl.
    data class Metatag(
        val value: Value
    ) {
        data class Value(
            @SerializedName("canonical_url")
            val canonicalUrl: String,
            val title: String
        )
    }

    data class MiddleName(
        val value: String
    )

    // An NPI is a ten-digit number and can go past Int.MAX_VALUE (2147483647), so it is a Long.
    data class Npi(
        val value: Long
    )

    data class OrigDate(
        val value: String
    )

    // pid is read as an Int and fails the parse on overflow, like Id.
    data class Path(
        val alias: String,
        val langcode: String,
        val pid: Int
    )

    data class PhysicianType(
        val value: String
    )

    data class RequestAnAppointment(
        val value: Boolean
    )

    // title and uri may be null, and a JSON object inside options becomes a LinkedTreeMap.
    data class RequestAnAppointmentLink(
        val options: List<Any>,
        val title: Any?,
        val uri: Any?
    )

    data class Research(
        val format: Any?,
        val processed: String,
        val value: Any?
    )

    // Same shape as RequestAnAppointmentLink.
    data class ScheduleAppointment(
        val options: List<Any>,
        val title: Any?,
        val uri: Any?
    )

    data class SkipImport(
        val value: Boolean
    )

    // Both flags are per specialty, so specialties.filter { it.isPrimary } may return zero, one or
    // several entries.
    data class Specialty(
        @SerializedName("is_board_certified")
        val isBoardCertified: Boolean,
        @SerializedName("is_primary")
        val isPrimary: Boolean,
        val label: String,
        @SerializedName("specialty_id")
        val specialtyId: Int
    )

    // Carries the same target fields as Image, without description or display.
    data class Treatment(
        val label: String,
        @SerializedName("target_id")
        val targetId: Int,
        @SerializedName("target_type")
        val targetType: String,
        @SerializedName("target_uuid")
        val targetUuid: String,
        val url: String
    )

    // Every field is untyped and nullable, so an entry whose fields are all null still parses.
    data class Video(
        val description: Any?,
        val title: Any?,
        val value: Any?
    )
}
