/*
 * Enumerates eleven distinct kinds of doctor detail entry; declaration order fixes each constant's
 * ordinal.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

enum class DoctorDetailType {
    HEADER,
    DOCTOR_BASIC_DETAIL,
    LOCATION,
    SERVICE,
    EDUCATION,
    INSURANCE,
    PATIENT_RATING,
    LOCATION_BASIC_DETAIL,
    OVERVIEW,
    COMMUNICATE,
    DIRECTIONS
}
