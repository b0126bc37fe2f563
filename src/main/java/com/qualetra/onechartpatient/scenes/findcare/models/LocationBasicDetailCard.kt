/*
 * Builds the display state for one location's detail card from a location lookup response: its
 * name, first image URL, first directions text, clinic hours status and three action buttons. All
 * of it is filled once in the init block, and only when the response is non-null; otherwise every
 * field keeps its empty default. The order in init matters, because button visibility is decided
 * from the filtered phone list and the address, so getPhoneList must run before
 * setCallToActionButtonsVisibility. Each button's click listener calls a private handler that
 * reads the same response again when it is clicked.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.core.os.bundleOf
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.extensions.getFindNavController
import com.qualetra.onechartpatient.global.models.Feature
import com.qualetra.onechartpatient.global.models.SendTo
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.global.utility.CustomDialogs
import com.qualetra.onechartpatient.scenes.findcare.helper.LocationTimeHelper

/**
 * The response is kept private, context supplies strings and dialogs, and activity may be null but
 * is only dereferenced when the call button is clicked.
 */
data class LocationBasicDetailCard(private var locationDetail: FindALocationLookupResponse?, var context: Context, var activity: Activity?) {

    var locationImage: String? = ""
    var name: String? = ""
    var hours: String? = ""
    var direction: String? = ""

    var directionButton: DoctorDetailCardButton = DoctorDetailCardButton()

    var scheduleButton: DoctorDetailCardButton = DoctorDetailCardButton()

    var callButton: DoctorDetailCardButton = DoctorDetailCardButton()

    /**
     * Holds only callable numbers once getPhoneList has run, and stays empty when the response has
     * no phone numbers.
     */
    private var phoneList: List<FindALocationLookupResponse.FieldPhoneNumber?> = ArrayList()

    init {
        if (locationDetail != null) {
            name = locationDetail?.title

            directionButton.image = R.drawable.ic_btn_direction_filled
            directionButton.title = context.getString(R.string.direction_button_text)
            directionButton.clickListener = View.OnClickListener { showLocationOnMap() }

            scheduleButton.image = R.drawable.ic_btn_schedule
            scheduleButton.clickListener = View.OnClickListener { view ->
                scheduleAppointment(view)
            }
            scheduleButton.title = context.getString(R.string.schedule_button_text)

            callButton.image = R.drawable.ic_btn_call
            callButton.title = context.getString(R.string.call_button_text)
            // The lambda reads name and phoneList when clicked, so it sees the list assigned later
            // in init.
            callButton.clickListener =
                View.OnClickListener { makePhoneCall(name, phoneList) }

            loadLocationImage()
            getPhoneList()
            getFieldDirections()
            setCallToActionButtonsVisibility()

            setClinicHours(locationDetail !!)
        }
    }

    private fun loadLocationImage() {
        val images = locationDetail?.fieldLocationImage
        if (images != null && images.isNotEmpty()) {
            val image = images[0]
            // Only the first image is used; with three images, the card shows the first one's URL.
            locationImage = image !!.url
        }
    }

    private fun getPhoneList(){
        if (locationDetail != null) {
            locationDetail?.fieldPhoneNumbers?.let{
                phoneList = locationDetail?.fieldPhoneNumbers!!.filter{
                    // Drops any number whose name contains "Fax" in any case, so only callable
                    // numbers are offered; a null entry is dropped, a number with no name is kept.
                    it != null && it.name?.contains("Fax", ignoreCase = true) != true
                }
            }
        }
    }

    private fun getFieldDirections() {
        val fieldDirections = locationDetail?.fieldDirections
        if (fieldDirections != null && fieldDirections.isNotEmpty()) {
            direction = fieldDirections[0]?.value
        }
    }

    private fun setClinicHours(locationObj: FindALocationLookupResponse) {
        // Hours stay empty unless the helper accepts the location's hours schema.
        if (LocationTimeHelper.validateSchema(LocationTimeHelper.getHoursSchema(locationObj))) {
            hours = LocationTimeHelper.getCurrentStatus(locationObj)
        }
    }

    /**
     * With two or more numbers the user picks one in a dialog; with exactly one, the dialog helper
     * is initialised and that number is dialled directly.
     */
    private fun makePhoneCall(locationName: String?, phoneList: List<FindALocationLookupResponse.FieldPhoneNumber?>) {
        if (phoneList.size > 1) {
            CustomDialogs.showSelectPhoneCallDialog(context, activity !!, locationName, phoneList)
        } else {
            CustomDialogs.initialiseMembers(context, activity !!)
            CustomDialogs.callPhone(phoneList[0]?.phone !!)
        }
    }

    private fun showCallAndDirectionButton() {
        if ( phoneList.isNotEmpty())
            callButton.isVisible = true

        // The direction button needs a non-blank address, which is the same address
        // showLocationOnMap later sends to the map.
        if (locationDetail !=null && !locationDetail?.fieldAddress.isNullOrBlank())
            directionButton.isVisible = true
    }

    private fun setScheduleButtonVisibility(isAppointmentAvailable: Boolean?) {
        checkNotNull(isAppointmentAvailable)
        // Only a true flag changes visibility; false leaves the button's existing visibility as it
        // was.
        if (isAppointmentAvailable) {
            scheduleButton.isVisible = isAppointmentAvailable
        }
    }

    private fun setCallToActionButtonsVisibility() {
        showCallAndDirectionButton()
        setScheduleButtonVisibility(locationDetail?.fieldRequestAnAppointment)
    }

    private fun showLocationOnMap() {
        locationDetail?.let {
            if (it.fieldAddress?.isNotEmpty()!!) {
                SendTo.locationMap(it.fieldAddress!!)
            }
        }
    }

    private fun scheduleAppointment(view: View) {
        var url = ""

        // Uses the app's appointment_url string when there is no scheduling link, the first link's
        // uri text is blank, or it does not start with "http"; for example, a uri of "/book" falls
        // back, while one starting with "https" is used unchanged.
        url = if(locationDetail?.fieldScheduleAnAppointment.isNullOrEmpty() ||  locationDetail?.fieldScheduleAnAppointment?.get(0)?.uri.toString().isBlank())
            context.getString(R.string.appointment_url)
        else if(locationDetail?.fieldScheduleAnAppointment?.get(0)?.uri.toString().startsWith("http"))
            locationDetail?.fieldScheduleAnAppointment?.get(0)?.uri.toString()
        else
            context.getString(R.string.appointment_url)

        // Opens the in-app web screen with the chosen URL and the schedule-appointment title; if
        // the view has no nav controller, nothing happens.
        view.getFindNavController()?.navigate(
            R.id.webFragment, bundleOf(
                "url" to url,
                "name" to Feature.ScheduleAppointment.title
            )
        )
    }

}
