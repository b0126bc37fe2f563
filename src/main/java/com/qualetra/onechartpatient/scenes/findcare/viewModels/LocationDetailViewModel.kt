/*
 * Builds the detail screen for one location. update stores the application context and the
 * caller's activity, looks the location up by its id, and in the lookup callback turns the
 * response into FindDoctorDetailRow items published through dataCards. The list always starts with
 * a basic-detail card. Overview, communication and directions sections follow in that order, each
 * as a header row plus its card, and each only when its card object reports data. The context and
 * activity must already be set by update when the callback runs.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewModels

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findaloctation.locations.FindALocation
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorDetailType
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow
import com.qualetra.onechartpatient.scenes.findcare.models.LocationBasicDetailCard
import com.qualetra.onechartpatient.scenes.findcare.models.LocationCommunicationCard
import com.qualetra.onechartpatient.scenes.findcare.models.LocationDetailDirectionCard
import com.qualetra.onechartpatient.scenes.findcare.models.LocationDetailOverviewCard

class LocationDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Replaced with a complete list each time a lookup returns.
     */
    var dataCards = MutableLiveData<List<FindDoctorDetailRow>>()
    /**
     * Set by update and read by the lookup callback through non-null assertions.
     */
    var context: Context? = null
    var activity: Activity? = null


    /**
     * Call once for each location shown; the activity stays referenced by the view model until the
     * next update.
     */
    fun update(activity: Activity, locationNid: Int) {
        this.context = getApplication<Application>().applicationContext
        this.activity = activity
        fetchLocationDetailsAndCreateCard(locationNid)
    }

    /**
     * Example: a location with overview and direction data but no communication data yields five
     * rows. They are basic detail, overview header, overview, directions header and directions.
     */
    private fun getAllCards(locationObj: FindALocationLookupResponse, context: Context, activity: Activity): MutableList<FindDoctorDetailRow> {
       return mutableListOf<FindDoctorDetailRow>().apply {
           add(addBasicDetailsCard(locationObj, context, activity))
           addAll(getOverviewCards(locationObj, context))
           addAll(getCommunicationCards(locationObj, context))
           addAll(getDirectionCard(locationObj, context))
      }
    }

    /**
     * Returns an empty list when the card has no overview data, so getAllCards adds nothing for
     * that section.
     */
    private fun getOverviewCards(locationObj: FindALocationLookupResponse, context: Context): MutableList<FindDoctorDetailRow> {
        val card1 = mutableListOf<FindDoctorDetailRow>()
        val overviewCard = LocationDetailOverviewCard(locationObj, context)

        if (overviewCard.isOverviewCardHasData()) {
            val headerTitle = context.getString(R.string.overview_header)
            card1.add(addHeader(headerTitle, context))
            card1.add(addOverviewCard(overviewCard, context))
        }
        return card1

    }

    /**
     * Same header-plus-card pattern as getOverviewCards, gated by isDataAvailable.
     */
    private fun getDirectionCard(locationObj: FindALocationLookupResponse, context: Context): MutableList<FindDoctorDetailRow>  {
        val card3 = mutableListOf<FindDoctorDetailRow>()
        val directionCard = LocationDetailDirectionCard(locationObj, context)

        if (directionCard.isDataAvailable()) {
            val headerTitle = context.getString(R.string.directions_header)
            card3.add(addHeader(headerTitle, context))
            card3.add(addDirectionDetailsCard(directionCard, context))
        }
        return card3
    }

    /**
     * Same pattern again, gated by isCommunicationCardHasData; the string resource name is used as
     * it stands.
     */
    private fun getCommunicationCards(locationObj: FindALocationLookupResponse, context: Context): MutableList<FindDoctorDetailRow> {
        val card2 = mutableListOf<FindDoctorDetailRow>()
        val communicationCard = LocationCommunicationCard(locationObj, context)
        if (communicationCard.isCommunicationCardHasData()) {
            val headerTitle = context.getString(R.string.comminucate_header)
            card2.add(addHeader(headerTitle, context))
            card2.add(addCommunicationCard(communicationCard, context))
        }
        return card2

    }

    // Add a heading to the Card
    private fun addHeader(headerTitle: String, context: Context): FindDoctorDetailRow {
        return FindDoctorDetailRow(
            type = DoctorDetailType.HEADER,
            headerTitle = headerTitle
        )
    }
    private fun addCommunicationCard(communicationCard: LocationCommunicationCard, context: Context): FindDoctorDetailRow {
        return FindDoctorDetailRow(
            type = DoctorDetailType.COMMUNICATE,
            communicationDetail = communicationCard
        )
    }

    /**
     * This is the only card built with the activity as well as the context. It is added with no
     * header and no data check.
     */
    private fun addBasicDetailsCard(locationObj: FindALocationLookupResponse, context: Context, activity: Activity): FindDoctorDetailRow {
        val basicInfoCard = LocationBasicDetailCard(locationObj, context, activity)
        return FindDoctorDetailRow(
            type = DoctorDetailType.LOCATION_BASIC_DETAIL,
            locationBasicDetail = basicInfoCard
        )
    }

    private fun addOverviewCard(overviewCard: LocationDetailOverviewCard, context: Context): FindDoctorDetailRow {
        return FindDoctorDetailRow(
            type = DoctorDetailType.OVERVIEW,
            overview = overviewCard
        )
    }

    private fun addDirectionDetailsCard(directionCard: LocationDetailDirectionCard, context: Context): FindDoctorDetailRow {
        return FindDoctorDetailRow(
            type = DoctorDetailType.DIRECTIONS,
            directionDetail = directionCard
        )
    }

    private fun fetchLocationDetailsAndCreateCard(locationNid: Int) {
        // The callback reads the fields saved by update rather than taking them as parameters.
        FindALocation.lookup(locationNid) { location ->
            dataCards.value = getAllCards(location, this!!.context!!, this!!.activity!!)
        }

    }
}
