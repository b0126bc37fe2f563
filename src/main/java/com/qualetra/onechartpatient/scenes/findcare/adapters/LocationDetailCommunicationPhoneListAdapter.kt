/*
 * Shows a list of phone entries as tappable rows and dials an entry's phone when its row is
 * tapped. The adapter keeps the list and context it was built with. Each inner view holder reads
 * both of them when it is clicked.
 */
package com.qualetra.onechartpatient.scenes.findcare.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationLookupResponse
import com.qualetra.onechartpatient.global.utility.CustomDialogs

class LocationDetailCommunicationPhoneListAdapter(
    ctx: Context?,
    private val phoneList: List<FindALocationLookupResponse.FieldPhoneNumber?>
) : RecyclerView.Adapter<LocationDetailCommunicationPhoneListAdapter.MyViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    /**
     * At click time this must be a non-null Activity, because the handler applies !! and casts it
     * to Activity, and either one throws otherwise.
     */
    internal val mContext: Context? = ctx

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = inflater.inflate(
            R.layout.find_care_item_locationdetail_communication_phonelist, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Row text is "phone (name)"; the click handler dials the entry's phone directly, not
        // this text. A null name throws here; a null entry or phone
        // renders as "null".
        val strNumber: String = "${phoneList[position]?.phone} (${phoneList[position]?.name!!.trim()})"
        holder.number.text = strNumber
    }

    override fun getItemCount(): Int {
        return phoneList.size
    }

    /**
     * It is inner so that the click handler can reach phoneList and mContext of the enclosing
     * adapter.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var number: TextView = itemView.findViewById(R.id.communicate_card_number)

        init {
            // The listener is attached once per holder, not per bind. It looks up the entry
            // through adapterPosition at click time, so a recycled row dials whichever entry it
            // currently shows.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // This runs before callPhone on every click, so CustomDialogs gets the context
                    // before it dials.
                    CustomDialogs.initialiseMembers(mContext!!, mContext as Activity)
                    // Dial the phone of the entry bound to this row
                    CustomDialogs.callPhone("${phoneList[adapterPosition]?.phone}")
                }
            })
        }
    }

}
