/*
 * Shows one insurance card in a doctor detail list with the row's insurance title and hides the
 * card's divider. Tapping the card opens the insurance page in the in-app web screen through
 * navigation.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.extensions.findNavController
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

class DoctorInsuranceViewHolder(
    private var cardView: View,
var parent: ViewGroup): RecyclerView.ViewHolder(cardView) {


    fun build(row: FindDoctorDetailRow, context: Context) {

        // The text, divider and click listener are set only when insurance is present; otherwise
        // the card is left as it is.
        if(row.insurance != null){
            val textInsurances = cardView.findViewById<TextView>(R.id.doctor_detailServiceText)
            textInsurances.text = row.insurance!!.title
            val divider = cardView.findViewById<View>(R.id.divider)
            divider.visibility = View.GONE

            cardView.setOnClickListener(){
                showInsurances(it,context)
            }


        }


    }

    /**
     * Reads the page address from string resources and navigates to webFragment with "url" and
     * "name" arguments; if findNavController returns null, the safe call skips navigation.
     */
    private fun showInsurances(view: View, context: Context) {
        val insurance_url = context.getString(R.string.insurance_url)
        view.findNavController()?.navigate(
            R.id.webFragment,
            bundleOf("url" to insurance_url, "name" to "Insurance")
        )
    }

}
