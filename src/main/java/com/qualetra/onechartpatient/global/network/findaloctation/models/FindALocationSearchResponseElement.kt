/*
 * Models one element of a location search reply as Gson reads it from JSON. @SerializedName maps
 * snake_case keys such as field_address onto camelCase properties, and unannotated properties
 * match their key by name. Almost every property is a nullable list of small wrapper objects, so a
 * caller reads a value through the list, for example title?.firstOrNull()?.value. A key missing
 * from the JSON leaves its property null. The nested classes only describe the shapes inside those
 * lists, and every class implements java.io.Serializable so a whole element can go through Java
 * object serialization.
 */
package com.qualetra.onechartpatient.global.network.findaloctation.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Properties typed List<Any?> keep whatever Gson builds from the JSON, such as maps, lists,
 * strings or Double numbers, so readers must check types before casting. Java serialization of the
 * element also needs those runtime objects to be serializable.
 */
data class FindALocationSearchResponseElement (

    val body: List<Body>?,
    @SerializedName("field_address")
    val fieldAddress: List<FieldAddres>?,
    @SerializedName("field_admin_notes")
    val fieldAdminNotes: List<Any?>?,
    @SerializedName("field_city")
    val fieldCity: List<Any?>?,
    @SerializedName("field_clinics_and_services")
    val fieldClinicsAndServices: List<Any?>?,
    @SerializedName("field_credentialing_locations")
    val fieldCredentialingLocations: List<FieldCredentialingLocation>?,
    @SerializedName("field_directions")
    val fieldDirections: List<FieldDirection>?,
    @SerializedName("field_display_address")
    val fieldDisplayAddress: List<FieldDisplayAddres>?,
    @SerializedName("field_dont_index")
    val fieldDontIndex: List<FieldDontIndex>?,
    @SerializedName("field_h1")
    val fieldH1: List<FieldH1>?,
    @SerializedName("field_hours")
    val fieldHours: List<FieldHour>?,
    @SerializedName("field_hours_schema")
    val fieldHoursSchema: List<FieldHoursSchema>?,
    @SerializedName("field_index_extra")
    val fieldIndexExtra: List<FieldIndexExtra>?,
    @SerializedName("field_location")
    val fieldLocation: List<FieldLocation>?,
    @SerializedName("field_location_category")
    val fieldLocationCategory: List<FieldLocationCategory>?,
    @SerializedName("field_location_image")
    val fieldLocationImage: List<FieldLocationImage>?,
    @SerializedName("field_location_type")
    val fieldLocationType: List<FieldLocationType>?,
    @SerializedName("field_metatags")
    val fieldMetatags: List<FieldMetatag>?,
    @SerializedName("field_nebraska_owned")
    val fieldNebraskaOwned: List<FieldNebraskaOwned>?,
    @SerializedName("field_parent_location")
    val fieldParentLocation: List<FieldParentLocation>?,
    @SerializedName("field_parking")
    val fieldParking: List<Any?>?,
    @SerializedName("field_patients_and_visitors")
    val fieldPatientsAndVisitors: List<FieldPatientsAndVisitor>?,
    @SerializedName("field_phone_numbers")
    val fieldPhoneNumbers: List<FieldPhoneNumber>?,
    @SerializedName("field_provider_type")
    val fieldProviderType: List<FieldProviderType>?,
    @SerializedName("field_referring_provider")
    val fieldReferringProvider: List<Any?>?,
    @SerializedName("field_request_an_appointment")
    val fieldRequestAnAppointment: List<FieldRequestAnAppointment>?,
    @SerializedName("field_request_appointment_link")
    val fieldRequestAppointmentLink: List<FieldRequestAppointmentLink>?,
    @SerializedName("field_schedule_an_appointment")
    val fieldScheduleAnAppointment: List<Any?>?,
    @SerializedName("field_specialties")
    val fieldSpecialties: List<FieldSpecialty>?,
    @SerializedName("field_sub_head")
    val fieldSubHead: List<Any?>?,
    @SerializedName("field_tags")
    val fieldTags: List<Any?>?,
    @SerializedName("field_treatments")
    val fieldTreatments: List<FieldTreatment>?,
    val metatag: Metatag?,
    val nid: List<Nid>?,
    val path: List<Path>?,
    val title: List<Title>?,
    val uid: List<Uid>?,
    val uuid: List<Uuid>?,
    val vid: List<Vid>?
) : Serializable {
    // Four independent nullable strings. Nothing here relates value, processed or summary to one
    // another, so each may be null on its own.
    data class Body(
        val format: String?,
        val processed: String?,
        val summary: String?,
        val value: String?
    ): Serializable

    data class FieldAddres(
        val value: String?
    ): Serializable

    // This class shares the label/target_id/target_type/target_uuid/url shape with several
    // reference classes below. Here target_uuid is Any?, so Gson accepts any JSON type for it,
    // while FieldLocationCategory or FieldTreatment expect a string.
    data class FieldCredentialingLocation(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val  targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: Any?,
        val  url: String?
    ): Serializable

    data class FieldDirection(
        val format: String?,
        val processed: String?,
        val value: String?
    ): Serializable

    data class FieldDisplayAddres(
        val format: String?,
        val processed: String?,
        val value: String?
    ): Serializable

    // Boolean? tells an absent or null value (null) apart from an explicit false.
    // FieldNebraskaOwned and FieldRequestAnAppointment follow the same rule.
    data class FieldDontIndex(
        val value: Boolean?
    ): Serializable

    data class FieldH1(
        val value: String?
    ): Serializable

    // Unlike the other reference classes it has no url and adds target_revision_id.
    data class FieldHour(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_revision_id")
        val targetRevisionId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: String?
    ): Serializable

    data class FieldHoursSchema(
        val value: String?
    ): Serializable

    data class FieldIndexExtra(
        val value: String?
    ): Serializable

    // Coordinates are read into Double as sent. lat_cos, lat_sin and lng_rad are separate keys
    // read as given, and nothing here derives them from lat and lng, so they agree only if the
    // server sends matching values.
    data class FieldLocation(
        val data: List<Any?>?,
        val lat: Double?,
        @SerializedName("lat_cos")
        val latCos: Double?,
        @SerializedName("lat_sin")
        val latSin: Double?,
        val lng: Double?,
        @SerializedName("lng_rad")
        val lngRad: Double?
    ): Serializable

    data class FieldLocationCategory(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: String?,
        val url: String?
    ): Serializable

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
    ): Serializable

    data class FieldLocationType(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: String?,
        val url: String?
    ): Serializable

    // value is Any?, so each metatag entry holds whatever Gson builds, for instance a map when the
    // JSON value is an object.
    data class FieldMetatag(
        val value: Any?
    ): Serializable

    data class FieldNebraskaOwned(
        val value: Boolean?
    ): Serializable

    data class FieldParentLocation(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: String?,
        val url: String?
    ): Serializable

    // options is an untyped list filled from the JSON array, while title and uri stay plain
    // strings. FieldRequestAppointmentLink has the same shape.
    data class FieldPatientsAndVisitor(
        val options: List<Any?>?,
        val title: String?,
        val uri: String?
    ): Serializable

    // Each entry pairs a name with a phone string, and the phone is kept unparsed.
    data class FieldPhoneNumber(
        val name: String?,
        val phone: String?
    ): Serializable

    data class FieldProviderType(
        val value: String?
    ): Serializable

    data class FieldRequestAnAppointment(
        val value: Boolean?
    ): Serializable

    data class FieldRequestAppointmentLink(
        val options: List<Any?>?,
        val title: String?,
        val uri: String?
    ): Serializable

    data class FieldSpecialty(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: Any?,
        val url: String?
    ): Serializable

    data class FieldTreatment(
        val label: String?,
        @SerializedName("target_id")
        val targetId: Int?,
        @SerializedName("target_type")
        val targetType: String?,
        @SerializedName("target_uuid")
        val targetUuid: String?,
        val url: String?
    ): Serializable

    // Unlike the list properties, metatag is a single object whose value wraps description and
    // title. Both levels are nullable, so reading the title takes metatag?.value?.title.
    data class Metatag(
        val value: Value?
    ): Serializable {
        data class Value(
            val description: String?,
            val title: String?
        ): Serializable
    }

    // value is a non-null Int, yet Gson fills data classes that lack a no-argument constructor
    // without running their constructor. An absent or null key therefore leaves 0 here instead of
    // throwing, and Vid behaves the same way.
    data class Nid(
        val value: Int
    ): Serializable

    data class Path(
        val alias: String?,
        val langcode: String?,
        val pid: Int?
    ): Serializable

    data class Title(
        val value: String?
    ): Serializable

    // Every property has a non-null Kotlin type, but for the same reason as in Nid a missing key
    // leaves the String fields null and targetId 0. Kotlin's null guarantees therefore do not hold
    // for these fields when they are read from JSON, and Uuid.value is in the same position.
    data class Uid(
        val label: String,
        @SerializedName("target_id")
        val targetId: Int,
        @SerializedName("target_type")
        val targetType: String,
        @SerializedName("target_uuid")
        val targetUuid: String,
        val url: String
    ): Serializable

    data class Uuid(
        val value: String
    ): Serializable

    data class Vid(
        val value: Int
    ): Serializable
}
