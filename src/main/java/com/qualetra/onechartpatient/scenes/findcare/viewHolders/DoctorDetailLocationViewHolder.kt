/*
 * Shows a doctor's locations as a vertical list nested inside the card, using a location adapter.
 * If the row has no location detail, the nested list is left untouched.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.adapters.DoctorDetailLocationAdapter
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

class DoctorDetailLocationViewHolder(private val cardView: View,
                                     var parent: ViewGroup) : RecyclerView.ViewHolder(cardView) {

    fun build(row: FindDoctorDetailRow, context: Context) {
        row.locationDetail?.let {
            // locationList must be non-null, or !! throws. Each build makes a new adapter and
            // layout manager for the nested list.
            cardView.findViewById<RecyclerView>(R.id.card_list).adapter =
                    DoctorDetailLocationAdapter(context, it.locationList!!)
            cardView.findViewById<RecyclerView>(R.id.card_list).layoutManager =
                    LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }
}
