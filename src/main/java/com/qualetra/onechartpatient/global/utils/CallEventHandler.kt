/*
 * Starts a phone call for a doctor's locations or a location's phone list, showing a selection
 * dialog through CustomDialogs when there is more than one entry and dialing directly otherwise.
 * The direct path initialises CustomDialogs with the context and activity before callPhone.
 */
package com.qualetra.onechartpatient.global.utils

import android.app.Activity
import android.content.Context

import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationSearchResponseElement
import com.qualetra.onechartpatient.global.utility.CustomDialogs

class CallEventHandler {
    companion object {
        fun makePhoneCall(location: List<FindADoctorSearchResponse.Doctor.Location>, context: Context, activity: Activity) {
            if (location.size > 1) {
                CustomDialogs.showSelectPhoneCallDialog(context = context, activity = activity,
                    list = location, locationName = null, callList = null)
            }
            else {
                CustomDialogs.initialiseMembers(context, activity)
                // An empty location list throws here, since index 0 is read unconditionally.
                CustomDialogs.callPhone(location[0].fieldPhoneNumbers.phone)
            }
        }

        fun makePhoneCall(locationName: String?, phoneList: List<FindALocationSearchResponseElement.FieldPhoneNumber?>?, context: Context, activity: Activity) {
            // A null phoneList throws at this check; a list of one or none falls through to the
            // direct call, where an empty list, a null first entry or a null phone throws.
            if (phoneList?.size!! > 1) {
                CustomDialogs.showSelectPhoneCallDialog(context = context, activity = activity,
                    list = null, locationName = locationName, callList = phoneList)
            } else {
                CustomDialogs.initialiseMembers(context, activity)
                CustomDialogs.callPhone(phoneList[0]?.phone!!)
            }
        }
    }
}
