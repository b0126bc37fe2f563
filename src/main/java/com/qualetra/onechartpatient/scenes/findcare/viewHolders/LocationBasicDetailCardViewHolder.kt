/*
 * Fills a location summary card from the locationBasicDetail part of a FindDoctorDetailRow. build
 * looks up each child view in the card, hands the image URL to PlaceImageHolder, sets the name,
 * renders the hours as HTML and sets up three action buttons. Each button pairs an ImageView icon
 * with a TextView label, and buildButton drives both from one DoctorDetailCardButton. When the row
 * has no locationBasicDetail, build leaves the card unchanged.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.utils.PlaceImageHolder
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorDetailCardButton
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

class LocationBasicDetailCardViewHolder(private val cardView: View, var parent: ViewGroup) : RecyclerView.ViewHolder(cardView) {

    fun build(row: FindDoctorDetailRow, context: Context) {
        // locationImage and hours are read with !!, so a detail with either one null makes build
        // throw a NullPointerException.
        row.locationBasicDetail?.let {
            val image = cardView.findViewById<ImageView>(R.id.location_detailImageView)
            this.bindImage(context, image, it.locationImage!!)

            var textView = cardView.findViewById<TextView>(R.id.locationNameTextView)
            textView.text = it.name
            textView = cardView.findViewById(R.id.location_timeTextView)
            this.setHours(it.hours!!, textView)
            // The buttons map left to right as directions, call and schedule, and each pair of ids
            // names the icon and its label.
            this.buildButton(it.directionButton, cardView.findViewById(R.id.leftButton), cardView.findViewById(R.id.leftButtonText))
            this.buildButton(it.callButton, cardView.findViewById(R.id.middleButton), cardView.findViewById(R.id.middleButtonText))
            this.buildButton(it.scheduleButton, cardView.findViewById(R.id.rightButton), cardView.findViewById(R.id.rightButtonText))
        }
    }

    private fun setHours(hour: String, textView: TextView) {
        // An empty hours string hides the time view rather than leaving a blank line. Any other
        // string is parsed as HTML, so its markup renders as styling.
        if(hour.isEmpty())
        {
            textView.visibility = View.GONE
        }else{
            textView.text = Html.fromHtml(hour)
        }
    }

    private fun buildButton(buttonData: DoctorDetailCardButton?, button: ImageView?, title: TextView?) {

        // A null buttonData leaves the icon and label as they were. Otherwise isVisible drives
        // both views together, so the label never shows without its icon.
        buttonData?.let{
            button?.let {
                it.visibility = if(buttonData.isVisible) View.VISIBLE else View.GONE
            }
            title?.let {
                it.visibility = if(buttonData.isVisible) View.VISIBLE else View.GONE
            }
            // The listener goes only on the icon, not the label. A null clickListener keeps
            // whatever listener the icon already had.
            buttonData.clickListener?.let { clickHandler ->
                button?.setOnClickListener(clickHandler)
            }
        }
    }

    private fun bindImage(context: Context, view: ImageView, url: String) {
        PlaceImageHolder.getLocationImage(context, url, view)
    }

    private fun bindDirectionText(directionText: String, textView: TextView)
    {
        if(directionText.isEmpty())
        {
            val detailLinearLayout = cardView.findViewById<LinearLayout>(R.id.basicDetailLinearLayout)
            detailLinearLayout.visibility = View.GONE
            return
        }

        var sourceText: CharSequence = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(directionText, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(directionText)
            }

        val default1 = cardView.context.getString(R.string.location_direction_default_text)
        val default2 = cardView.context.getString(R.string.location_direction_default_text2)
        sourceText = sourceText.toString().split(".")[0].replace(default1, "").replace(default2, "")
        textView.text = sourceText
    }
}
