package com.qualetra.onechartpatient.scenes.findcare.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.models.ImmediateCareHour
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalCTAandLabelRows

class OperationHoursAdapter(private var context: Context) :
    RecyclerView.Adapter<OperationHoursAdapter.OperationHoursViewHolder>() {
        private var rows: List<ImmediateCareHour> = ArrayList()

    // Define a View Holder Class in your adapter
    class OperationHoursViewHolder(private val titleValueView: View) :
        RecyclerView.ViewHolder(titleValueView) {
        fun build(rows: ImmediateCareHour){

            // Layouts inflated for this holder must contain both titleTextView and valuesTextView.
            var v = titleValueView.findViewById<TextView>(R.id.titleTextView)
            v.text = rows.title
            val values = titleValueView.findViewById<TextView>(R.id.valuesTextView)
            values.text = rows.value
        }
    }

    // Create new View Holder objects (invoked by layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OperationHoursViewHolder {
        // create a new view
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_universal_title_value_cell, parent, false)


        // create a new view holder
        return OperationHoursViewHolder(view)
    }

    // Replace content of existing View Holder (invoked by layout manager)
    override fun onBindViewHolder(holder: OperationHoursViewHolder, position: Int) {
        holder.build(rows[position])
    }

    // Return size of our data set
    override fun getItemCount() = rows.size

    //method to update the data
    fun update(data: UniversalCTAandLabelRows){
        // The record must not be null here; a HOURS row without one throws when it is bound.
        val list = data.record

        // update
        rows = list!!.toCollection(ArrayList<ImmediateCareHour>())
    }
}
