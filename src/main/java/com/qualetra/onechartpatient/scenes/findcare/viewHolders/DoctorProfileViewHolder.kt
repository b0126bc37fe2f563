/*
 * Binds one doctor search result card: photo, full name with degree, capitalised physician type,
 * optional brand line, and a star rating with its text. Tapping the card hides the keyboard and
 * stores the card's adapter position in the shared SearchViewModel.selectedPosition. It then
 * navigates to the doctor detail screen, passing the whole DoctorProfile as "doctorObj".
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.extensions.findNavController
import com.qualetra.onechartpatient.global.utils.PlaceImageHolder
import com.qualetra.onechartpatient.global.utils.TextHandling
import com.qualetra.onechartpatient.global.utils.Util
import com.qualetra.onechartpatient.global.utils.Validation
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorLocation
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorProfile
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel

class DoctorProfileViewHolder(
    private var context: Context,
    private var cardView: View
) : RecyclerView.ViewHolder(cardView) {


    fun build(
        row: DoctorProfile,
        location: DoctorLocation?
    ) {

        PlaceImageHolder.getDoctorProfile(this.context,row.url, cardView.findViewById<ImageView>(R.id.headerImageView))

        // The separators are always added, so a missing middle name still leaves both spaces
        // around whatever notNullCheck returns for it.
        cardView.findViewById<TextView>(R.id.titleTextView).text = Validation.notNullCheck(row.firstName)+" "+Validation.notNullCheck(row.middleName)+" "+Validation.notNullCheck(row.lastName)+", "+Validation.notNullCheck(row.degreeType)
        // When physicianType is null, the let is skipped and the subtitle text is set to null.
        cardView.findViewById<TextView>(R.id.subtitleTextView).text = row.physicianType?.let { TextHandling.firstCharacterCapital(it) }

        // Only an explicit false shows the brand row; both true and null hide it.
        if (row.isPrivatePractice == false ){
            cardView.findViewById<TextView>(R.id.brandline).text =  row.brandType
            cardView.findViewById<LinearLayout>(R.id.linerMedicine).visibility = View.VISIBLE
        } else {
            cardView.findViewById<LinearLayout>(R.id.linerMedicine).visibility = View.GONE
        }

        // The list is non-null but may be empty or hold a null first element. Either case throws
        // inside the try, and the catch then hides the bar and text.
        if( row.aggregateRating != null){
            cardView.findViewById<RatingBar>(R.id.ratingBar).visibility = View.VISIBLE
            cardView.findViewById<TextView>(R.id.ratingTextView).visibility = View.VISIBLE
            try {
                // Converts the first element through its string form, so a number or a numeric
                // string both work, for example 4.5 becomes "4.5" and then 4.5f. A non-numeric
                // value throws and falls to the catch.
                val aggregateRating: Float = row.aggregateRating!![0]!!.toString().toFloat()
                cardView.findViewById<RatingBar>(R.id.ratingBar).setRating(aggregateRating)
                // The text joins the first rating, the OUT_OF string and the first element of
                // numberRatings in parentheses, for example "4.5 <OUT_OF> (12)".
                cardView.findViewById<TextView>(R.id.ratingTextView).text = "${row.aggregateRating?.get(0)} ${QualeTraApplication.applicationContext().getString(R.string.OUT_OF)} (${row.numberRatings?.get(0)})"
            } catch (e: Exception) {
                // Undoes the VISIBLE set made just before the try, so a failed parse shows neither
                // the bar nor the text.
                cardView.findViewById<RatingBar>(R.id.ratingBar).visibility = View.GONE
                cardView.findViewById<TextView>(R.id.ratingTextView).visibility = View.GONE
            }
        }
        else {
            cardView.findViewById<RatingBar>(R.id.ratingBar).visibility = View.GONE
            cardView.findViewById<TextView>(R.id.ratingTextView).visibility = View.GONE
        }

        cardView.setOnClickListener {
            Util.hideKeyboard(it,this@DoctorProfileViewHolder.context)
            // The position is read when the card is tapped, not when it is bound, so it reflects
            // where the card sits at click time.
            SearchViewModel.selectedPosition = this.position

            it.findNavController()?.navigate(R.id.doctor_detailfragment,
                bundleOf("doctorObj" to row))

        }

    }

}
