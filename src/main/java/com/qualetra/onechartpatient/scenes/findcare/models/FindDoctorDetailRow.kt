/*
 * Holds one row of a doctor or location detail list, where type names the row kind.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

/**
 * Every card field defaults to null, so a row can be built from its type plus whichever card it
 * needs.
 */
class FindDoctorDetailRow(
    var type: DoctorDetailType,
    var headerTitle: String? = null,
    var basicDetail: FindDoctorBasicDetailCard? = null,
    var locationDetail: FindDoctorLocationCard? = null,
    var serviceDetail: FindDoctorServiceDetailCard? = null,
    var educationDetail: FindDoctorEducationDetailCard? = null,
    var insurance: FindDoctorInsuranceDetailCard? = null,
    var patientRating: FindDoctorRatingDetailCard? = null,
    var locationBasicDetail: LocationBasicDetailCard? = null,
    var overview: LocationDetailOverviewCard? = null,
    var communicationDetail: LocationCommunicationCard? = null,
    var directionDetail: LocationDetailDirectionCard? = null,
)
