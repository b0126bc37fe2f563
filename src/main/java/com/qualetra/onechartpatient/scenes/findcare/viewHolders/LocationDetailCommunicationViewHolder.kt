/*
 * Fills the contact card for a location from the row's communicationDetail. A nested RecyclerView
 * lists the phone numbers, and a schedule link opens an in-app web page. build wires the phone
 * list adapter, sets the schedule text, decides from scheduleUri whether the schedule block is
 * shown, and installs the click handler that navigates with that URI.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.extensions.findNavController
import com.qualetra.onechartpatient.global.models.Feature
import com.qualetra.onechartpatient.scenes.findcare.adapters.LocationDetailCommunicationPhoneListAdapter
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

class LocationDetailCommunicationViewHolder(private val cardView: View, var parent: ViewGroup) : RecyclerView.ViewHolder(cardView) {

    fun build(row: FindDoctorDetailRow, context: Context) {
        row.communicationDetail?.let { communicationDetailCardData ->

            val phoneListView = cardView.findViewById<RecyclerView>(R.id.location_detail_communicate_phone_list)
            // phoneList is required, and a null list makes build throw. The nested list also needs
            // a layout manager as well as an adapter before it lays out any rows.
            val phoneList = communicationDetailCardData.phoneList!!
            phoneListView.adapter = LocationDetailCommunicationPhoneListAdapter(context, phoneList)
            cardView.findViewById<RecyclerView>(R.id.location_detail_communicate_phone_list).layoutManager = LinearLayoutManager(context)

            val schedule = cardView.findViewById<TextView>(R.id.locationdetail_communicate_schedule)
            schedule.text = communicationDetailCardData.schedule
            this.setScheduleVisibility(communicationDetailCardData.scheduleUri)

            cardView.findViewById<TextView>(R.id.locationdetail_communicate_schedule).setOnClickListener {
                scheduleAppointment(communicationDetailCardData.scheduleUri, it)
            }
        }
    }

    private fun setScheduleVisibility(uri: String?) {
        // The literal text "null" is treated like a missing URI, so a value turned into a string
        // from null also hides the schedule block.
        if( uri.isNullOrBlank() || uri == "null" ) {
            cardView.findViewById<LinearLayout>(R.id.location_detail_schedule_layout).visibility = View.GONE
        } else {
            cardView.findViewById<LinearLayout>(R.id.location_detail_schedule_layout).visibility = View.VISIBLE
        }
    }

    private fun scheduleAppointment( appointmentUrl: String?, view: View ) {

        var feature = Feature.ScheduleAppointment
        // The controller lookup is nullable, so a tap does nothing when no controller is found.
        // The web screen receives the URL under the key url and the ScheduleAppointment feature
        // title under the key name.
        view.findNavController?.navigate(R.id.webFragment, bundleOf("url" to appointmentUrl, "name" to feature.title))
    }
}
