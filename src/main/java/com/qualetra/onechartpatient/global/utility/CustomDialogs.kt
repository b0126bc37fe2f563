/*
 * Keeps one dialog and the last activity in a process-wide object, so dialogs and the dialer can
 * be opened from code that holds no activity. The phone dialogs record the activity they are given
 * and then show on it. callPhone and showFullWeekTimeDialog use whatever activity was recorded
 * last and do nothing before one is. Showing any dialog first dismisses the one held in dialog, so
 * at most one of these dialogs is open at a time.
 */
package com.qualetra.onechartpatient.global.utility

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationSearchResponseElement

/**
 * The dialer and the find-care dialogs: the choice of a number to call and a location's weekly
 * hours. Dialogs are shown on the activity given last to initialiseMembers.
 */
@SuppressLint("StaticFieldLeak")
object CustomDialogs {
    /**
     * The dialog last shown, which is dismissed before the next one replaces it.
     */
    var dialog: Dialog? = null
    private var context: Context? = null
    private var activity: Activity? = null

    fun initialiseMembers(context: Context, activity: Activity) {
        this.context = context
        this.activity = activity
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
     * Surrounding spaces are trimmed, so " 555 0100 " becomes tel:555 0100.
     */
    fun callPhone(number: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${number.trim()}"))
        activity?.startActivity(intent)
    }

    /**
     * One row per doctor location (its label and phone) or per location phone number.
     */
    fun showSelectPhoneCallDialog(
        context: Context,
        activity: Activity,
        list: List<FindADoctorSearchResponse.Doctor.Location>?,
        locationName: String?,
        callList: List<FindALocationSearchResponseElement.FieldPhoneNumber?>?
    ) {
        initialiseMembers(context, activity)
        // A non-null callList is shown as it is, and list is then ignored. Otherwise each doctor
        // location becomes a row of its label and phone, and a null list gives no rows.
        val rows = callList ?: list.orEmpty().map {
            FindALocationSearchResponseElement.FieldPhoneNumber(it.label, it.fieldPhoneNumbers?.phone)
        }
        showPhoneDialog(locationName, LocationCallDialogAdapter(activity, listOf(), rows, locationName ?: ""))
    }

    fun showSelectPhoneCallDialog(
        context: Context,
        activity: Activity,
        locationName: String?,
        phoneList: List<FindALocationLookupResponse.FieldPhoneNumber?>
    ) {
        initialiseMembers(context, activity)
        // The lookup phones fill the adapter's first list and the search-phone list stays empty,
        // the reverse of the overload above.
        showPhoneDialog(locationName, LocationCallDialogAdapter(activity, phoneList, listOf(), locationName ?: ""))
    }

    fun showFullWeekTimeDialog(weeklyTimeList: List<String>) {
        // Without a recorded activity, nothing is shown.
        val host = activity ?: return
        val view = LayoutInflater.from(host).inflate(R.layout.find_care_dialog_weekly_time, null)
        view.findViewById<RecyclerView>(R.id.dialogRecyclerView).apply {
            layoutManager = LinearLayoutManager(host)
            adapter = FullWeekTimeAdapter(host, weeklyTimeList)
        }
        show(host, view)
    }

    private fun showPhoneDialog(locationName: String?, adapter: LocationCallDialogAdapter) {
        val host = activity ?: return
        val view = LayoutInflater.from(host).inflate(R.layout.find_care_dialog_phone_call, null)
        view.findViewById<TextView>(R.id.dialogTitleTextView).text = locationName
        view.findViewById<RecyclerView>(R.id.dialogRecyclerView).apply {
            layoutManager = LinearLayoutManager(host)
            this.adapter = adapter
        }
        show(host, view)
    }

    private fun show(host: Activity, view: android.view.View) {
        dialog?.dismiss()
        dialog = Dialog(host).apply {
            setContentView(view)
            setCanceledOnTouchOutside(true)
            show()
        }
    }
}
