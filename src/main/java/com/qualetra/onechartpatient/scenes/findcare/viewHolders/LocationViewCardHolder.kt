/*
 * Binds one location result to a recycled card: the title, an optional pair of call-to-action
 * halves, the description, a tap that opens the location detail screen, and the header image.
 * Every branch sets visibility explicitly. A recycled card therefore shows nothing left over from
 * the row it displayed before.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.extensions.getFindNavController
import com.qualetra.onechartpatient.global.utils.PlaceImageHolder
import com.qualetra.onechartpatient.global.utils.TextHandling
import com.qualetra.onechartpatient.scenes.findcare.models.CallForAppointment
import com.qualetra.onechartpatient.scenes.findcare.models.LocationCard
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel

/**
 * Keeps only the card root, and each view is looked up again by id on every build call.
 */
class LocationViewCardHolder(private var cardView: View) :
    RecyclerView.ViewHolder(cardView) {

    fun build(
        context: Context,
        row: LocationCard,
        callAppointment: CallForAppointment?
    ) {
        // An empty title hides the view. A null title fails the first test and passes the second,
        // so the view is shown with empty text through the elvis fallback.
        if (row.title == "") {
            cardView.findViewById<TextView>(R.id.title).visibility = View.GONE
        } else if (row.title != "") {
            cardView.findViewById<TextView>(R.id.title).visibility =
                View.VISIBLE
            cardView.findViewById<TextView>(R.id.title).text = row.title
                ?: ""
        }
        //CTA card
        if (callAppointment == null) {
            cardView.findViewById<LinearLayout>(R.id.linerLeft).visibility =
                View.GONE
            cardView.findViewById<LinearLayout>(R.id.linerRight).visibility =
                View.GONE
        }
        callAppointment?.let {
            // Each half follows its own visible flag, so one side can show while the other is
            // gone. A visible half gets its label, icon resource and click listener.
            if (callAppointment.leftVisible) {
                cardView.findViewById<LinearLayout>(R.id.linerLeft).visibility =
                    View.VISIBLE
                cardView.findViewById<TextView>(R.id.titleLeft).text =
                    callAppointment.leftLabel
                cardView.findViewById<ImageView>(R.id.iconLeft)
                    .setImageResource(callAppointment.leftIcon)
                cardView.findViewById<LinearLayout>(R.id.linerLeft)
                    .setOnClickListener(callAppointment.leftClick)
            } else {
                cardView.findViewById<LinearLayout>(R.id.linerLeft).visibility =
                    View.GONE
            }
            if (callAppointment.rightVisible) {
                cardView.findViewById<LinearLayout>(R.id.linerRight)
                    .visibility = View.VISIBLE
                cardView.findViewById<TextView>(R.id.titleRight).text =
                    callAppointment.rightLabel
                cardView.findViewById<ImageView>(R.id.iconRight)
                    .setImageResource(callAppointment.rightIcon)
                cardView.findViewById<LinearLayout>(R.id.linerRight)
                    .setOnClickListener(callAppointment.rightClick)
            } else {
                cardView.findViewById<LinearLayout>(R.id.linerRight).visibility =
                    View.GONE
            }
        }

        //Description
        cardView.findViewById<TextView>(R.id.descriptionTextView).text =
            TextHandling.newLineReplaceWithSpace(row.description)

        // A tap sets SearchViewModel.selectedPosition to 1 and then navigates to the location
        // detail destination, with the first nid value under the key locationNid. The response
        // must be non-null at tap time or the !! throws. A null nid list passes a null value, and
        // navigation is skipped when no nav controller is found.
        cardView.findViewById<CardView>(R.id.parentLiner)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    SearchViewModel.selectedPosition = 1
                    val findNavController = view.getFindNavController()
                    findNavController?.navigate(
                        R.id.location_detailfragment,
                        bundleOf("locationNid" to row.response!!.nid?.get(0)?.value)
                    )
                }
            })
        //image
        val url = row.url
        // Loading the image is left to PlaceImageHolder, which gets the row's url and the header
        // image view.
        PlaceImageHolder.getLocationImage(
            context,
            url,
            cardView.findViewById(R.id.headerImageView)
        )
    }
}
