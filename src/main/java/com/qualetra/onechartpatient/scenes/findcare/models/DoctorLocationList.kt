/*
 * Turns a doctor's search locations into FindCareRow entries for display, and keeps the matching
 * raw locations for the phone-call handler. The init block creates both lists and fills them in
 * one pass, and the optional call row always comes last in locationArr.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.app.Activity
import android.content.Context
import android.view.View
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.global.utils.CallEventHandler
import com.qualetra.onechartpatient.scenes.findcare.helper.ActionButtonHelper
import com.qualetra.onechartpatient.scenes.findcare.helper.DoctorSearchCardHelper

data class DoctorLocationList(
    private var location: List<FindADoctorSearchResponse.Doctor.Location>,
    var context: Context,
    var activity: Activity,
    val flagCall: Boolean
) {
    var locationArr: MutableList<FindCareRow>
    private var locationLocal: MutableList<FindADoctorSearchResponse.Doctor.Location>

    /**
     * Each location with a label and coordinates becomes a row, and is kept for the call button.
     */
    private fun setLocations(locations: List<FindADoctorSearchResponse.Doctor.Location>) {
        for (loc in locations) {
            // Locations lacking a label or coordinates are skipped and get no row.
            if (loc.label !== null && loc.fieldLocation !== null) {
                val lat = loc.fieldLocation.lat
                val lng = loc.fieldLocation.lng
                locationArr.add(DoctorSearchCardHelper.doctorLocationCard(loc, lat, lng))
                locationLocal.add(loc)
            }
        }
        // distinctBy keeps the first row for each description, so labels A, B, A give rows A, B;
        // locationLocal is not deduplicated and still holds all three.
        locationArr = locationArr.distinctBy { it.doctorLocation?.description }.toMutableList()
        // The call row is appended after deduplication, so distinctBy never removes it.
        if (locationLocal.size > 0 && flagCall) {
            locationArr.add(
                ActionButtonHelper
                    .callForAppointmentRow(
                        null,
                        object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // locationLocal is read when the button is tapped, so every kept
                                // location is passed.
                                CallEventHandler.makePhoneCall(locationLocal, context, activity)
                            }
                        },
                        context.getString(R.string.CallForAppointment)
                    )
            )
        }
    }

    /**
     * The lists must be created before setLocations runs, since it appends to both.
     */
    init {
        locationArr = mutableListOf<FindCareRow>()
        locationLocal = mutableListOf<FindADoctorSearchResponse.Doctor.Location>()

        // set all locations data
        setLocations(location)
    }
}
