/*
 * A RecyclerView adapter that shows one row per weekly schedule entry, splitting each string into
 * a day label and a time label; the row count is the list size.
 */
package com.qualetra.onechartpatient.global.utility

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R

class FullWeekTimeAdapter(ctx: Context?, weeklyTimeList: List<String>?):
                RecyclerView.Adapter<FullWeekTimeAdapter.MyViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    /**
     * A null list passed to the constructor throws here, when the adapter is created, rather than
     * at the first bind.
     */
    private val weeklyTimeList: List<String> = weeklyTimeList!!


    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var day: TextView = itemView.findViewById(R.id.weekly_day_textview)
        var time: TextView = itemView.findViewById(R.id.weekly_time_textview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.find_care_item_weekly_time,parent,false)
        return MyViewHolder(view)
    }

    // Each entry holds the day and the time separated by three spaces
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // For example "Monday   9:00 AM - 5:00 PM" gives day "Monday" and time "9:00 AM - 5:00
        // PM".
        holder.day.text = weeklyTimeList[position].split("   ")[0].trim()
        // An entry without the three-space separator makes index 1 throw, and text after a second
        // separator is dropped.
        holder.time.text = weeklyTimeList[position].split("   ")[1].trim()
    }

    override fun getItemCount(): Int {
        return weeklyTimeList.size
    }

}
