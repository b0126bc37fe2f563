/*
 * Fills one education card in a doctor detail list with the row's education title and description,
 * read from its educationDetail.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

class DoctorEducationViewHolder(
    private var cardView: View,
var parent: ViewGroup): RecyclerView.ViewHolder(cardView) {


    fun build(row: FindDoctorDetailRow, context: Context) {

        // The null check guards the two forced unwraps below; when educationDetail is null,
        // nothing in the card is written.
        if(row.educationDetail != null){
            val titles = cardView.findViewById<TextView>(R.id.doctordetail_education_title)
            titles.text = row.educationDetail!!.title
            val desc = cardView.findViewById<TextView>(R.id.doctordetail_education_desc)
            desc.text = row.educationDetail!!.description
        }


    }

}
