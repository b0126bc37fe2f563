package com.qualetra.onechartpatient.scenes.findcare.models

import android.app.Activity
import android.content.Context
import android.view.View

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationSearchResponseElement
import com.qualetra.onechartpatient.global.utils.CallEventHandler
import com.qualetra.onechartpatient.global.utils.LocationEventHandler
import com.qualetra.onechartpatient.scenes.findcare.helper.ActionButtonHelper
import com.qualetra.onechartpatient.scenes.findcare.helper.LocationCardHelper

/**
 * Builds one FindCareRow per response element, in response order; a null response leaves location
 * empty.
 */
data class LocationCardList(var response : Array<FindALocationSearchResponseElement>?, val context: Context, val activity: Activity) {

    var location :  MutableList<FindCareRow> = arrayListOf()

    init {

        response?.let {
            for(locationDetails in it) {

                //Get location Title
                val title = locationDetails.title?.get(0)?.value

                //Get Address for Map API
                val address = locationDetails.fieldAddress?.get(0)?.value

                //Get phone number list
                val phones = getPhoneNumbers(locationDetails.fieldPhoneNumbers)

                //Create action button when there is address or call center number
                val actionButtons = addButtons(title, address, phones, context, activity)

                // Every element gets a card, even with no title, address or phones, in which case
                // actionButtons is empty.
                location.add(LocationCardHelper.locationCard(locationDetails, actionButtons))
            }
        }
    }
}

/**
 * Keeps entries that are non-null, have a phone and whose name lacks "fax" in any case; an entry
 * with a phone but a null name is kept.
 */
private fun getPhoneNumbers(phoneNumbers: List<FindALocationSearchResponseElement.FieldPhoneNumber?>?): List<FindALocationSearchResponseElement.FieldPhoneNumber> {
    val fieldPhoneNumbers = arrayListOf<FindALocationSearchResponseElement.FieldPhoneNumber>()
    //Condition to avoid fax number
    if(phoneNumbers != null && phoneNumbers.isNotEmpty()) {
        for(i in 0 until phoneNumbers.size) {
            // A null name yields no match for "fax", so the entry is kept.
            if(phoneNumbers[i] != null && phoneNumbers[i]?.phone != null && phoneNumbers[i]?.name?.contains("fax", ignoreCase = true) != true) {
                fieldPhoneNumbers.add(phoneNumbers[i]!!)
            }
        }
    }
    return fieldPhoneNumbers
}

/**
 * Returns at most one row; it is added when either the map action or the call action exists, and
 * the other side may be null.
 */
private fun addButtons(title: String?, address: String?, phoneArr: List<FindALocationSearchResponseElement.FieldPhoneNumber>, context: Context, activity: Activity): MutableList<FindCareRow> {
    val actionButtonsArr : MutableList<FindCareRow> = arrayListOf()
    val rightAction = LocationEventHandler.locationMap(address, activity)
    val leftAction = leftClick(title, phoneArr, context, activity)

    // With no usable address and no titled phone list the location shows no action button.
    if(rightAction != null || leftAction != null) {
        val actionButtonText = QualeTraApplication.applicationContext().getString(R.string.Call)
        actionButtonsArr.add(ActionButtonHelper.callForAppointmentRow(rightAction, leftAction, actionButtonText))
    }
    return actionButtonsArr
}

/**
 * Only a non-empty title plus at least one phone yields a call listener; otherwise null.
 */
private fun leftClick(company: String?, phoneArr: List<FindALocationSearchResponseElement.FieldPhoneNumber>, context: Context, activity: Activity): View.OnClickListener? {
    var callEventListener : View.OnClickListener? = null

    if(company != null && company.isNotEmpty() && phoneArr.size > 0) {
        callEventListener = View.OnClickListener { CallEventHandler.makePhoneCall(company, phoneArr, context, activity) }
    }
    return callEventListener
}
