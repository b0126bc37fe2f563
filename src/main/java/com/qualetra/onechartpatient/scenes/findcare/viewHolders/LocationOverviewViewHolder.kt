/*
 * Fills the overview card for a location from the row's overview, which has a description title
 * and an hours line. Each sits inside a layout that is hidden when its text is empty. An hours
 * string that mentions open or close becomes a status line, and tapping it opens a full-week hours
 * dialog. Any other non-empty string is split into entries and formatted through
 * LocationTimeHelper.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.utility.CustomDialogs
import com.qualetra.onechartpatient.scenes.findcare.helper.LocationTimeHelper
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

import java.util.Locale

class LocationOverviewViewHolder (private val cardView: View, var parent: ViewGroup) : RecyclerView.ViewHolder(cardView) {

    fun build(row: FindDoctorDetailRow, context: Context) {
        row.overview?.let {

            val titleTextView = cardView.findViewById<TextView>(R.id.locationdetail_overview_title)
            titleTextView.text = it.description
            setTitleVisibility(cardView.findViewById<TextView>(R.id.locationdetail_overview_title))

            val timeTextView = cardView.findViewById<TextView>(R.id.locationdetail_overview_time)

            // The check ignores case, so "Closed now" and "OPEN 24 hours" both take the status
            // branch. The string is lowercased first so that capitalizeTimeStatus can match its
            // lowercase words.
            if (it.hours.contains("open", true) || it.hours.contains("close", true)) {
                timeTextView.text = Html.fromHtml(capitalizeTimeStatus(it.hours.lowercase(Locale.getDefault())))
                timeTextView.setOnClickListener { _ ->
                    CustomDialogs.initialiseMembers(context, context as Activity)
                    CustomDialogs.showFullWeekTimeDialog(it.weeklyTimeList)
                }
            } else {
                if(it.hours.isNotEmpty())
                    showFormattedTime(timeTextView, it.hours, context)
            }
            setTimeVisibility(it.hours)
        }
    }

    private fun showFormattedTime(textView: TextView, hours: String, context: Context) {
        try {
            // Entries in the hours string are separated by "\","
            val timeList = hours.split("\",")
            // For example, Mon 9-5",Tue 9-5 splits into two entries. The first is colored black,
            // and the second uses the new-line variant wrapped in line breaks, before the joined
            // string is parsed as HTML.
            var hoursText = LocationTimeHelper.formatInvalidSchemaToDisplay(timeList[0], context)
            var fullHoursString = LocationTimeHelper.getColoredSpanned(hoursText, "#000000")!!
            if (timeList.count() > 1) {
                for (i in timeList.indices) {
                    if (i > 0) {
                        val str = timeList[i]
                        val timeLine = LocationTimeHelper.formatInvalidSchemaToDisplay(str, context)
                        val spannedText2 = LocationTimeHelper.getColoredSpannedNewLine(timeLine, "#000000")!!
                        fullHoursString += "\n$spannedText2\n"
                    }
                }
            }
            textView.text = Html.fromHtml(fullHoursString)
        }
        catch(ex:Exception)
        {
            // Any failure while splitting or formatting falls back to coloring the whole raw
            // string. A blank string leaves the text view untouched.
            if(hours.isNotBlank())
            {
                val fullHoursString = LocationTimeHelper.getColoredSpanned(hours, "#000000")!!
                textView.text = Html.fromHtml(fullHoursString)
            }
        }
    }

    private fun setTitleVisibility(textView: TextView) {
        if (textView.text != "")
            cardView.findViewById<LinearLayout>(R.id.overview_title_layout).visibility = View.VISIBLE
        else
            cardView.findViewById<LinearLayout>(R.id.overview_title_layout).visibility = View.GONE
    }

    private fun setTimeVisibility(hours: String) {
        if (hours.length > 0)
            cardView.findViewById<LinearLayout>(R.id.overview_time_layout).visibility = View.VISIBLE
        else
            cardView.findViewById<LinearLayout>(R.id.overview_time_layout).visibility = View.GONE
    }

    private fun capitalizeTimeStatus(str: String) : String {
        var transformedResult = str
        // The replacements run on lowercased text, so "closes at 5 pm" becomes "Closes at 5 pm".
        // Neither "closes" nor "closed" contains "open", so replacing "open" first does not
        // disturb the later steps.
        transformedResult = transformedResult.replace("open", "Open")
        transformedResult = transformedResult.replace("closes", "Closes")
        transformedResult = transformedResult.replace("closed", "Closed")
        return transformedResult
    }

}
