/*
 * Fills a services card by giving its nested vertical list a DoctorDetailServiceCardAdapter built
 * from the row's service list.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.adapters.DoctorDetailServiceCardAdapter
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

class DoctorServiceHolder(
    private var cardView: View,
var parent: ViewGroup): RecyclerView.ViewHolder(cardView) {


    fun build(row: FindDoctorDetailRow, context: Context) {

        // Only serviceDetail is null-checked here, and serviceist is force-unwrapped, so the list
        // must be non-null whenever serviceDetail is present.
        if(row.serviceDetail != null){
            // A new adapter and layout manager are created on every bind.
            cardView.findViewById<RecyclerView>(R.id.card_list).adapter =  DoctorDetailServiceCardAdapter(context, row.serviceDetail!!.serviceist!!)
            cardView.findViewById<RecyclerView>(R.id.card_list).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        }


    }

}
