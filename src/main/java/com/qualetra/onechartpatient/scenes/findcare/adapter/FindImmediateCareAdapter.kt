package com.qualetra.onechartpatient.scenes.findcare.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.viewHolders.UniversalCallToActionViewHolder
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalCTAandLabelRowType
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalCTAandLabelRows
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.OperationHoursViewHolder

/*
    This arbitrary adapter handles deciphering the view type at runtime based on the UniversalCTAandLabelRowType enum.
    This is useful for mixing nested recycler views depending on the incoming data information.
*/

class FindImmediateCareAdapter(private var context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private lateinit var operationHoursAdapter: OperationHoursAdapter
    private lateinit var operationHoursLayoutManager: RecyclerView.LayoutManager
    private var rows: List<UniversalCTAandLabelRows> = ArrayList()

    override fun getItemViewType(position: Int): Int {
        val it = rows[position]
        return it.type.ordinal
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        var returnView : RecyclerView.ViewHolder?
        val inflater = LayoutInflater.from(parent.context)

        // check if the view type is assigned
        when (viewType) {
            // View types are enum ordinals, so reordering UniversalCTAandLabelRowType changes
            // these values but stays consistent because getItemViewType uses the same ordinals.
            UniversalCTAandLabelRowType.HOURS.ordinal -> {
                val view = inflater.inflate(R.layout.findcare_bottomsheet_layout, parent, false)
                returnView = OperationHoursViewHolder(view)
            }
            UniversalCTAandLabelRowType.CALL_TO_ACTION_ICON_HEADER.ordinal -> {
                val view = inflater.inflate(R.layout.item_universal_calltoaction_card, parent, false)
                returnView = UniversalCallToActionViewHolder(view, parent = parent)
            }

            // any other view type falls back to the call to action card.
            else -> {
                // Unknown types get a call to action holder, but onBindViewHolder binds nothing
                // for them, so the card shows its layout defaults.
                val view = inflater.inflate(R.layout.item_universal_calltoaction_card, parent, false)
                returnView = UniversalCallToActionViewHolder(view, parent = parent)
            }
        }

        return returnView
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {

        val viewType = rows[position].type

        when (viewType) {
            // A fresh nested adapter and layout manager are built on every bind, so the fields
            // only hold the most recently bound hours row.
            UniversalCTAandLabelRowType.HOURS -> {
                operationHoursAdapter = OperationHoursAdapter(context)
                operationHoursAdapter.update(rows[position])
                operationHoursLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                (holder as OperationHoursViewHolder).build(operationHoursLayoutManager, operationHoursAdapter,rows[position])
            }
            UniversalCTAandLabelRowType.CALL_TO_ACTION_ICON_HEADER -> {
                (holder as UniversalCallToActionViewHolder).buildFindImmediateCareCTA(rows[position])
            }
            else -> {}
        }
    }

    // Return the size of dataset (invoked by the layout manager)
    override fun getItemCount() = rows.size

    // Arbitrary data update function to set our data and trigger the adapter refresh
    fun updateData(rows: List<UniversalCTAandLabelRows>, context: Context) {
        // The list is kept by reference, so changing it afterwards without calling this again
        // leaves the adapter out of step.
        this.rows = rows
        notifyDataSetChanged()
    }
}
