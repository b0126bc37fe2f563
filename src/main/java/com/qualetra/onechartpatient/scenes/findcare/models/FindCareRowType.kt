package com.qualetra.onechartpatient.scenes.findcare.models

/**
 * Enum for find care screen list view types
 */
enum class FindCareRowType {
    /**
     * Each entry names one find care row kind, set as FindCareRow.type.
     */
    HEADER,
    SUGGESTION,
    TAB_CARD,
    DOCTOR_PROFILE,
    DOCTOR_LOCATION,
    CALL_APPOINTMENT,
    VIEW_LOAD,
    ERROR_HANDLING,
    LOCATION_CARD,
    FILTER_BUTTON_LIST,
    PAGE_LOAD
}
