/*
 * Builds the call list and appointment link for a location's communication card from a lookup
 * response. The init block fills phoneList and scheduleUri only when a response is given, and
 * getScheduleUri also sets the schedule label as it goes.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.content.Context

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse

class LocationCommunicationCard(private val communicationDetail: FindALocationLookupResponse?, var context: Context) {
    var schedule = ""
    var scheduleUri = ""
    /**
     * Stays an empty list when the response is null or has no phone numbers.
     */
    var phoneList: List<FindALocationLookupResponse.FieldPhoneNumber>? = listOf()

    init {
        if(communicationDetail != null) {
            getCallList()
            scheduleUri = getScheduleUri(communicationDetail.fieldRequestAnAppointment)
        }
    }

    private fun getCallList() {
        if (communicationDetail?.fieldPhoneNumbers != null && communicationDetail.fieldPhoneNumbers!!.isNotEmpty()) {
            // Drops any number whose name contains "Fax" in any case, and any number with no name.
            phoneList = communicationDetail.fieldPhoneNumbers!!.filterNotNull().filter { it.name?.contains("Fax", ignoreCase = true) == false }
        }
    }

    private fun getScheduleUri(isAppointmentAvailable: Boolean?): String {
        var scheduleUri = ""
        if(isAppointmentAvailable!!) {
            schedule = context.getString(R.string.location_detail_communication_schedule)
            // Takes the first scheduling URI only if it starts with "http"; a null uri becomes the
            // text "null", which fails that check and falls back to the appointment_url resource.
            scheduleUri = if (communicationDetail?.fieldScheduleAnAppointment != null && communicationDetail.fieldScheduleAnAppointment!!.isNotEmpty()
                && communicationDetail.fieldScheduleAnAppointment?.get(0)?.uri.toString().isNotBlank()
                && communicationDetail.fieldScheduleAnAppointment?.get(0)?.uri.toString()
                    .startsWith("http")
            ) {
                communicationDetail.fieldScheduleAnAppointment?.get(0)?.uri.toString()
            } else {
                context.getString(R.string.appointment_url)
            }
        } else {
            schedule = ""
        }

        return scheduleUri
    }

    fun isCommunicationCardHasData(): Boolean {
        // False only when no phone numbers remain and the schedule link is blank.
        return !(phoneList.isNullOrEmpty() && scheduleUri.isBlank())
    }
}
