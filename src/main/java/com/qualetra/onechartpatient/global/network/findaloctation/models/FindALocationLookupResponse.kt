/*
 * Describes the JSON of one location lookup so Gson can build it: the outer data class holds the
 * top-level keys, and each nested data class gives the shape of one array element or sub-object.
 * Keys with underscores map through @SerializedName, and the rest map by property name. Every
 * property and every list element is nullable, so a missing or null key leaves null. Nothing here
 * parses or transforms values, so callers read the fields directly and must handle null and empty
 * lists.
 */
package com.qualetra.onechartpatient.global.network.findaloctation.models

import com.google.gson.annotations.SerializedName

data class FindALocationLookupResponse(
    val body: List<Body?>?,
    @SerializedName("field_address")
    val fieldAddress: String?,
    @SerializedName("field_credentialing_locations")
    val fieldCredentialingLocations: List<FieldCredentialingLocation?>?,
    @SerializedName("field_directions")
    val fieldDirections: List<FieldDirection?>?,
    @SerializedName("field_display_address")
    val fieldDisplayAddress: List<FieldDisplayAddres?>?,
    @SerializedName("field_dont_index")
    val fieldDontIndex: Boolean?,
    @SerializedName("field_h1")
    val fieldH1: String?,
    @SerializedName("field_hours")
    val fieldHours: List<FieldHour?>?,
    @SerializedName("field_hours_schema")
    val fieldHoursSchema: List<FieldHoursSchema?>?,
    @SerializedName("field_location")
    val fieldLocation: List<FieldLocation?>?,
    @SerializedName("field_location_category")
    val fieldLocationCategory: List<FieldLocationCategory?>?,
    @SerializedName("field_location_image")
    val fieldLocationImage: List<FieldLocationImage?>?,
    @SerializedName("field_metatags")
    val fieldMetatags: FieldMetatags?,
    @SerializedName("field_nebraska_owned")
    val fieldNebraskaOwned: Boolean?,
    @SerializedName("field_parent_location")
    val fieldParentLocation: List<FieldParentLocation?>?,
    @SerializedName("field_parking")
    val fieldParking: List<FieldParking?>?,
    @SerializedName("field_phone_numbers")
    val fieldPhoneNumbers: List<FieldPhoneNumber?>?,
    @SerializedName("field_provider_type")
    val fieldProviderType: String?,
    @SerializedName("field_request_an_appointment")
    val fieldRequestAnAppointment: Boolean?,
    @SerializedName("field_schedule_an_appointment")
    val fieldScheduleAnAppointment: List<FieldScheduleAnAppointment?>?,
    @SerializedName("field_specialties")
    val fieldSpecialties: List<FieldSpecialty?>?,
    @SerializedName("field_treatments")
    val fieldTreatments: List<FieldTreatment?>?,
    val metatag: Metatag?,
    val nid: Int?,
    val path: List<Path?>?,
    val title: String?,
    val uid: List<Uid?>?,
    val uuid: String?,
    val vid: Int?
) {
    // Holds a text block as the raw value and processed strings with its format, plus an optional
    // summary; none of these is rendered or stripped here.
    data class Body(
        val format: String?,
        val processed: String?,
        val summary: String?,
        val value: String?
    )

    // Refers to another entity by targetId and targetType, with label and url carried as sent.
    data class FieldCredentialingLocation(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        val url: String?
    )

    data class FieldDirection(
        val format: String?,
        val processed: String?,
        val value: String?
    )

    // Uses the same three-string shape as FieldDirection and FieldParking, unlike the plain
    // fieldAddress string on the outer class.
    data class FieldDisplayAddres(
        val format: String?,
        val processed: String?,
        val value: String?
    )

    // Arrives as a single object, not an array, and is separate from the outer metatag property.
    data class FieldMetatags(
        val title: String?
    )

    // Refers to the hours by id and revision only, so no opening times are carried in this
    // element.
    data class FieldHour(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_revision_id")
        val targetRevisionId: Int?,
        @SerializedName("target_type")
        val targetType: String?
    )

    // Kept as one opaque string, and Gson does not look inside it.
    data class FieldHoursSchema(
        val value: String?
    )

    // The coordinates are Double; latCos, latSin and lngRad are stored as received and not
    // computed from lat and lng here.
    data class FieldLocation(
        val lat: Double?,
        @SerializedName("lat_cos")
        val latCos: Double?,
        @SerializedName("lat_sin")
        val latSin: Double?,
        val lng: Double?,
        @SerializedName("lng_rad")
        val lngRad: Double?
    )

    data class FieldLocationCategory(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: String?,
        val url: String?
    )

    // Adds width and height as Int to the reference fields, so a fractional JSON size makes
    // parsing throw.
    data class FieldLocationImage(
        val alt: String?,
        val height: Int?,
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: String?,
        val title: String?,
        val url: String?,
        val width: Int?
    )

    data class FieldParentLocation(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: String?,
        val url: String?
    )

    data class FieldParking(
        val format: String?,
        val processed: String?,
        val value: String?
    )

    // Keeps the phone number as a plain string, without formatting or validation.
    data class FieldPhoneNumber(
        val name: String?,
        val phone: String?
    )

    data class RequestAnAppointmentLink(
        val options: List<Any?>?,
        val title: Any?,
        val uri: Any?
    )

    data class FieldScheduleAnAppointment(
        val title: String?,
        val uri: String?
    )

    data class FieldSpecialty(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        val url: String?
    )

    data class FieldTreatment(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: String?,
        val url: String?
    )

    // Is read from the metatag key and is independent of fieldMetatags, so the two titles can
    // differ.
    data class Metatag(
        val description: String?,
        @SerializedName("og_title")
        val ogTitle: String?,
        val title: String?
    )

    // Arrives as an array like most keys, so the alias is read from an element of the path list.
    data class Path(
        val alias: String?,
        val langcode: String?,
        val pid: Int?
    )

    data class Uid(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        val url: String?
    )
}
