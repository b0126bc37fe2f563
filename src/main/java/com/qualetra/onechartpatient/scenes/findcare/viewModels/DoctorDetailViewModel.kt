/*
 * Builds the ordered rows of a doctor's detail screen and publishes them through dataCards. update
 * calls getAllCards, which adds the basic details first, then the location, services and education
 * sections, an insurance section present for every doctor, and finally patient ratings. Each
 * optional section comes from a get helper that returns either an empty list or a header row
 * followed by one card row, so a missing section leaves no header behind. The add helpers only
 * wrap a card model in a FindDoctorDetailRow tagged with its DoctorDetailType.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewModels

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorDetailType
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorBasicDetailCard
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorEducationDetailCard
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorInsuranceDetailCard
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorLocationCard
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorRatingDetailCard
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorServiceDetailCard

/**
 * ViewModel holding the doctor detail rows
 */
class DoctorDetailViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * [FindDoctorDetailRow] data Cards
     * */
     var dataCards = MutableLiveData<List<FindDoctorDetailRow>>()

    /**
     * Method to update doctor detail data Cards
     * @param activity passed to the [FindDoctorBasicDetailCard] row
     * @param doctorObj for showing doctor's detail information
     * */
    fun update(
        activity: Activity,
        doctorObj: FindADoctorSearchResponse.Doctor
    ) {
        // Cards get the application context, and only the basic detail card also receives the
        // activity.
        val context =
            getApplication<Application>().applicationContext
        // Setting value must happen on the main thread, and observers receive the whole
        // replacement list.
        dataCards.value =
            getAllCards(doctorObj, context, activity)
    }

    private fun getAllCards(
        doctorObj: FindADoctorSearchResponse.Doctor,
        context: Context,
        activity: Activity
    ): List<FindDoctorDetailRow> {

        // The order of insertion is the order on screen, so reordering these calls reorders the
        // screen.
        val list = mutableListOf<FindDoctorDetailRow>()

        // The basic detail row is added without a condition, so the list is never empty.
        list.add(addBasicDetailsCard(doctorObj, context, activity))

        list.addAll(getLocationCard(doctorObj, context))

        list.addAll(getServiceCard(doctorObj, context))

        list.addAll(getEducationCard(doctorObj, context))

        // The insurance header and card are added for every doctor, with no check of the doctor's
        // data.
        list.add(
            addHeader(
                context.getString(R.string.insurance_header), context
            )
        )

        list.add(
            addInsuranceCard(context)
        )

        list.addAll(getPatientRatingCard(doctorObj, context))

        return list
    }

    private fun addHeader(
        headerTitle: String,
        context: Context
    ): FindDoctorDetailRow {
        // A header row sets only its type and title, and the other row fields keep their defaults.
        val findDoctorHeader = FindDoctorDetailRow(
            type = DoctorDetailType.HEADER,
            headerTitle = headerTitle
        )
        return findDoctorHeader
    }

    private fun addLocationCard(
        doctorObj: FindADoctorSearchResponse.Doctor,
        context: Context
    ): FindDoctorDetailRow {
        val findDoctorLocationCard = FindDoctorLocationCard(
            doctorObj,
            context
        )
        return FindDoctorDetailRow(
            type = DoctorDetailType.LOCATION,
            locationDetail = findDoctorLocationCard
        )
    }

    private fun addBasicDetailsCard(
        doctorObj: FindADoctorSearchResponse.Doctor,
        context: Context,
        activity: Activity
    ): FindDoctorDetailRow {
        val findDoctorBasicDetailCard = FindDoctorBasicDetailCard(
            doctorObj, context, activity
        )
        return FindDoctorDetailRow(
            type = DoctorDetailType.DOCTOR_BASIC_DETAIL,
            basicDetail = findDoctorBasicDetailCard

        )
    }

    private fun addEducationDetailsCard(
        doctorObj: FindADoctorSearchResponse.Doctor,
        context: Context
    ): FindDoctorDetailRow {
        // Unlike the other cards, this one receives only the education list, not the whole doctor.
        val findDoctorEducationCard = FindDoctorEducationDetailCard(
            doctorObj.education, context
        )
        return FindDoctorDetailRow(
            type = DoctorDetailType.EDUCATION,
            educationDetail = findDoctorEducationCard
        )
    }

    private fun addServiceCard(
        doctorObj: FindADoctorSearchResponse.Doctor,
        context: Context
    ): FindDoctorDetailRow {
        val findDoctorServiceCard = FindDoctorServiceDetailCard(
            doctorObj, context
        )
        return FindDoctorDetailRow(
            type = DoctorDetailType.SERVICE,
            serviceDetail = findDoctorServiceCard
        )
    }

    private fun addInsuranceCard(
        context: Context
    ): FindDoctorDetailRow {
        val findDoctorInsuranceCard = FindDoctorInsuranceDetailCard(
            context
        )
        return FindDoctorDetailRow(
            type = DoctorDetailType.INSURANCE,
            insurance = findDoctorInsuranceCard
        )
    }

    private fun addPatientRatingCard(
        doctor: FindADoctorSearchResponse.Doctor,
        context: Context
    ): FindDoctorDetailRow {
        val findDoctorRatingCard = FindDoctorRatingDetailCard(
            doctor, context
        )
        return FindDoctorDetailRow(
            type = DoctorDetailType.PATIENT_RATING,
            patientRating = findDoctorRatingCard
        )
    }

    /**
     * Returns nothing when locations is null or empty, or when its only entry has a null or empty
     * label. Otherwise it returns a header and one location row, however many locations there are.
     * For example, two locations with blank labels still give a header and a card, while a single
     * unlabelled location gives none.
     */
    private fun getLocationCard(
        doctorObj: FindADoctorSearchResponse.Doctor,
        context: Context
    ): List<FindDoctorDetailRow> {
        val list = mutableListOf<FindDoctorDetailRow>()

        if (doctorObj.locations != null && doctorObj.locations!!.isNotEmpty()) {
            if (doctorObj.locations!!.size == 1 && doctorObj.locations!![0].label.isNullOrEmpty()) {
                return list
            } else {
                list.add(
                    addHeader(
                        context.getString(R.string.location_header),
                        context
                    )
                )
            }
            list.add(
                addLocationCard(doctorObj, context)
            )
        }
        return list
    }

    private fun getServiceCard(
        doctorObj: FindADoctorSearchResponse.Doctor,
        context: Context
    ): List<FindDoctorDetailRow> {
        val list = mutableListOf<FindDoctorDetailRow>()
        // The section is skipped when the first treatment's label is the literal text "null". An
        // actual null label is not equal to that string, so it passes. Only the first entry is
        // tested, so its label alone decides the whole section.
        if (doctorObj.treatments != null
            && doctorObj.treatments!!.isNotEmpty()
            && doctorObj.treatments!![0].label != "null"
        ) {
            list.add(
                addHeader(
                    context.getString(
                        R.string.services_header
                    ), context
                )
            )
            list.add(
                addServiceCard(doctorObj, context)
            )
        }
        return list
    }

    private fun getEducationCard(
        doctorObj: FindADoctorSearchResponse.Doctor,
        context: Context
    ): List<FindDoctorDetailRow> {
        val list = mutableListOf<FindDoctorDetailRow>()
        // Follows the same rule as services, keyed on whether the first entry's schoolType equals
        // the string "null".
        if (doctorObj.education != null
            && doctorObj.education!!.isNotEmpty()
            && doctorObj.education!![0].schoolType != "null"
        ) {
            list.add(
                addHeader(
                    context.getString(
                        R.string.education_header
                    ), context
                )
            )
            list.add(
                addEducationDetailsCard(doctorObj, context)
            )
        }
        return list
    }

    private fun getPatientRatingCard(
        doctorObj: FindADoctorSearchResponse.Doctor,
        context: Context
    ): List<FindDoctorDetailRow> {
        val list = mutableListOf<FindDoctorDetailRow>()
        // Ratings show only when the first aggregateRating entry exists and is not the string
        // "null". Later entries are not examined.
        if (doctorObj.aggregateRating != null
            && doctorObj.aggregateRating!!.isNotEmpty()
            && doctorObj.aggregateRating!![0] != "null"
        ) {
            list.add(
                addHeader(
                    context.getString(
                        R.string.patient_ratings_header
                    ), context
                )
            )
            list.add(addPatientRatingCard(doctorObj, context))
        }
        return list
    }
}
