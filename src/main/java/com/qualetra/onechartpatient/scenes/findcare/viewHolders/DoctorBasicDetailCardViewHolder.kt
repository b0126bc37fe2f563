/*
 * Fills a doctor detail card from the row's basic detail: header, name, photo, specialty, line of
 * work, rating and three action buttons. build drives every step, and each private helper sets the
 * content or visibility of one part, finding its views on the card by id. A row with no basic
 * detail leaves the card as it is.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.utils.PlaceImageHolder
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorDetailCardButton
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

class DoctorBasicDetailCardViewHolder(private val cardView: View,
                                      var parent: ViewGroup) : RecyclerView.ViewHolder(cardView) {

    /**
     * setLineOfWork and setRatingValue work on views whose text was already set a few lines above.
     */
    fun build(row: FindDoctorDetailRow, context: Context) {
        row.basicDetail?.let {
            // Header shows the name up to the first comma
            cardView.findViewById<TextView>(R.id.docotorDetailHeader).text = it.name?.split(",")?.get(0)
            cardView.findViewById<TextView>(R.id.doctorNameTextView).text = it.name
            bindImage(context, cardView.findViewById(R.id.detailPhotoImageView), it.doctorImage)
            cardView.findViewById<TextView>(R.id.doctorSpecialityTextView).text = it.speciality
            cardView.findViewById<TextView>(R.id.detail_titleTextView).text = it.lineOfWork
            cardView.findViewById<TextView>(R.id.rating_TextView).text = it.rating
            // lineOfWork and aggregateRating must be non-null, or !! throws NullPointerException
            // before any button is bound.
            setLineOfWork(it.lineOfWork!!)
            setRatingValue(cardView.findViewById(R.id.doctordetail_ratingBar), it.aggregateRating!!)
            // The play button has no title view, so only its visibility and listener are applied.
            buildButton(it.playButton, cardView.findViewById(R.id.detailPlayImageView), null)
            buildButton(it.scheduleButton,
                cardView.findViewById(R.id.leftButton),
                cardView.findViewById(R.id.leftButtonText))
            buildButton(
                it.callButton,
                cardView.findViewById(R.id.middleButton),
                cardView.findViewById(R.id.middleButtonText)
            )
            setPlayButtonBackgroundVisibility(it.playButton)
            setButtonSeparatorVisibility(it.buttonSeparator)
            setCallToActionButtonImages(it.callButton, it.scheduleButton)
        }
    }

    /**
     * An empty line of work hides only the icon beside it, and the text view keeps the empty
     * string.
     */
    private fun setLineOfWork(lineOfWork: String) {
        if (lineOfWork.isEmpty()) {
            cardView.findViewById<ImageView>(R.id.detail_image).visibility = View.GONE
        } else {
            cardView.findViewById<TextView>(R.id.detail_titleTextView).text = lineOfWork
        }
    }

    /**
     * Button and title share one visibility. The title text is replaced only when it is visible
     * and non-empty, so otherwise the layout's text stays. A null listener leaves the current one
     * in place, and null button data changes nothing.
     */
    private fun buildButton(buttonData: DoctorDetailCardButton?, button: ImageView?, title: TextView?) {
        buttonData?.let {
            button?.visibility = if (it.isVisible) VISIBLE else GONE
            title?.visibility = if (it.isVisible) VISIBLE else GONE
            if (title != null && title.visibility == VISIBLE && it.title != null && it.title != "") {
                title.text = it.title
            }
            it.clickListener?.let { listener ->
                button?.setOnClickListener(listener)
            }
        }
    }

    private fun bindImage(context: Context, view: ImageView, url: String?) {
        PlaceImageHolder.getDoctorProfile(context, url, view)
    }

    /**
     * A null rating, or the literal text "null", hides both the bar and its label. "4.5" fills
     * four and a half stars, and non-numeric text makes toFloat throw NumberFormatException.
     */
    private fun setRatingValue(ratingBar: RatingBar, rating: String?) {
        if (rating != null && rating != "null") {
            ratingBar.rating = rating.toFloat()
        } else {
            ratingBar.visibility = GONE
            cardView.findViewById<TextView>(R.id.rating_TextView).visibility = GONE
        }
    }

    /**
     * The white backdrop behind the play icon has the same visibility as the play button.
     */
    private fun setPlayButtonBackgroundVisibility(playButton: DoctorDetailCardButton) {
        if (playButton.isVisible) {
            cardView.findViewById<ImageView>(R.id.play_btn_white_background).visibility = VISIBLE
        } else {
            cardView.findViewById<ImageView>(R.id.play_btn_white_background).visibility = GONE
        }
    }

    private fun setButtonSeparatorVisibility(visibility: Boolean) {
        cardView.findViewById<View>(R.id.divider).visibility = if (visibility) VISIBLE else GONE
    }

    /**
     * The filled call icon is used only when call is the only visible action; in every other case
     * the middle button keeps its image.
     */
    private fun setCallToActionButtonImages(callButton: DoctorDetailCardButton,
                                            scheduleButton: DoctorDetailCardButton) {
        if (callButton.isVisible && !scheduleButton.isVisible) {
            cardView.findViewById<ImageView>(R.id.middleButton).setImageResource(R.drawable.ic_btn_call_filled)
        }
    }
}
