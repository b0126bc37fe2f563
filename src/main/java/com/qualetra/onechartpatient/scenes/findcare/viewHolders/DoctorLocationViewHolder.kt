/*
 * Binds a card that shows a doctor location, a pair of call-for-appointment actions, or both,
 * depending on which arguments are non-null. Location views are shown or hidden together. Each
 * action side is shown only when its visible flag is true, so a null CallForAppointment hides both
 * sides.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.utils.PlaceImageHolder
import com.qualetra.onechartpatient.scenes.findcare.models.CallForAppointment
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorLocation

/**
 * A doctor's location under the doctor's card (name, distance, image; a tap opens the map), or the
 * doctor's call-for-appointment buttons.
 */
class DoctorLocationViewHolder(private val cardView: View) : RecyclerView.ViewHolder(cardView) {

    fun build(context: Context, location: DoctorLocation?, callAppointment: CallForAppointment?) {
        // One visibility value covers all location views, so a null location hides title, distance
        // and image together.
        val locationViews = if (location != null) View.VISIBLE else View.GONE
        cardView.findViewById<TextView>(R.id.title).apply {
            visibility = locationViews
            text = location?.title
        }
        cardView.findViewById<TextView>(R.id.descriptionTextView).apply {
            visibility = locationViews
            text = location?.distance
        }
        val image = cardView.findViewById<ImageView>(R.id.headerImageView)
        image.visibility = locationViews
        // A location without a url loads with an empty string, and no image is requested when
        // there is no location.
        location?.let { PlaceImageHolder.getLocationImage(context, it.url ?: "", image) }
        // A null location sets a null listener, so a recycled card stops opening the old location.
        cardView.setOnClickListener(location?.clickListener)

        bindAction(callAppointment?.leftVisible == true, R.id.linerLeft, R.id.titleLeft, R.id.iconLeft,
            callAppointment?.leftLabel, callAppointment?.leftIcon, callAppointment?.leftClick)
        bindAction(callAppointment?.rightVisible == true, R.id.linerRight, R.id.titleRight, R.id.iconRight,
            callAppointment?.rightLabel, callAppointment?.rightIcon, callAppointment?.rightClick)
    }

    private fun bindAction(visible: Boolean, layout: Int, title: Int, icon: Int, label: String?, image: Int?,
                           click: View.OnClickListener?) {
        val action = cardView.findViewById<LinearLayout>(layout)
        action.visibility = if (visible) View.VISIBLE else View.GONE
        // Hidden actions keep their old label and listener untouched, and a null icon keeps the
        // previous image.
        if (visible) {
            cardView.findViewById<TextView>(title).text = label
            image?.let { cardView.findViewById<ImageView>(icon).setImageResource(it) }
            action.setOnClickListener(click)
        }
    }
}
