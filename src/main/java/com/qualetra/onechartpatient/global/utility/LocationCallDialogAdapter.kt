/*
 * A RecyclerView adapter that lists phone numbers inside the call dialog, filling each row from
 * one of two response types. Tapping a row closes the dialog held by CustomDialogs and places a
 * call to the number shown in that row. The source list is chosen by which one is empty, so an
 * unused source must be an empty list, not null.
 */
package com.qualetra.onechartpatient.global.utility

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationSearchResponseElement

/**
 * Class :: LocationCallDialogAdapter
 * Description :: adapter class for show the available list of location for call
 */

class LocationCallDialogAdapter(ctx: Context?, phoneList: List<FindALocationLookupResponse.FieldPhoneNumber?>?,
                                callList: List<FindALocationSearchResponseElement.FieldPhoneNumber?>?, locationName: String):
    RecyclerView.Adapter<LocationCallDialogAdapter.MyViewHolder>() {

    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var number: TextView = itemView.findViewById(R.id.phone_dialog_number)
        var location: TextView = itemView.findViewById(R.id.phone_dialog_location)

        init {
            // The number is read back from the bound TextView, so the call goes to whatever text
            // the row currently displays.
            itemView.setOnClickListener {
                CustomDialogs.dialog?.dismiss()
                CustomDialogs.callPhone(number.text.toString())
            }
        }
    }
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    /**
     * Both lists must be non-null, or construction throws; null elements are allowed and bind null
     * texts to that row.
     */
    private val phoneList: List<FindALocationLookupResponse.FieldPhoneNumber?> = phoneList!!
    private val location = locationName
    private val callList: List<FindALocationSearchResponseElement.FieldPhoneNumber?> = callList!!

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.find_care_dialog_phone_call_item,parent,false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // callList takes priority: rows come from it whenever it has entries, and from phoneList
        // only when it is empty.
        if(callList.isEmpty()) {
            holder.location.text = phoneList[position]?.name
            holder.number.text = phoneList[position]?.phone
        }
        else {
            holder.location.text = callList[position]?.name
            holder.number.text = callList[position]?.phone
        }
    }

    override fun getItemCount(): Int {
        // With phoneList empty and callList holding 3 numbers, the count is 3 and every row binds
        // from callList.
        return if(phoneList.isEmpty()) callList.size else phoneList.size
    }

}
