/*
 * Holds one find care list row as a type tag plus optional payloads, all null by default except
 * filterButtons, which starts as an empty mutable list.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

data class FindCareRow(
    var type: FindCareRowType,
    var headerTitle: String? = null,
    var suggestionList: List<SuggestionRow>? = null,
    var tabLayout: List<SuggestionRow>? = null,
    var doctorSearch: DoctorProfile? = null,
    var doctorLocation : DoctorLocation? = null,
    var callAppointment: CallForAppointment? = null,
    var locationCard: LocationCard? = null,
    var filterButtons :  MutableList<FilterButton>? = mutableListOf()
)
