package com.qualetra.onechartpatient.scenes.findcare.models

/**
 * One row of a detail list. The type selects the row kind, and every card slot is nullable, so a
 * row can carry any subset of them.
 */
class FindDoctorDetailRow(
    var type: DoctorDetailType,
    var headerTitle: String?,
    var basicDetail: FindDoctorBasicDetailCard?,
    var locationDetail: FindDoctorLocationCard?,
    var serviceDetail: FindDoctorServiceDetailCard?,
    var educationDetail: FindDoctorEducationDetailCard?,
    var insurance: FindDoctorInsuranceDetailCard?,
    var patientRating: FindDoctorRatingDetailCard?,
    var locationBasicDetail: LocationBasicDetailCard?,
    var overview: LocationDetailOverviewCard?,
    var communicationDetail: LocationCommunicationCard?,
    var directionDetail: LocationDetailDirectionCard?,
)
