/*
 * Shows UniversalFeatureRow items as a mixed RecyclerView list. getItemViewType reports each row's
 * type as its enum ordinal, onCreateViewHolder inflates the layout and holder for that ordinal,
 * and onBindViewHolder casts the holder back and fills it from the row. update swaps in a new
 * list.
 */
package com.qualetra.onechartpatient.global.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.models.UniversalFeatureRow
import com.qualetra.onechartpatient.global.models.UniversalFeatureType
import com.qualetra.onechartpatient.global.viewHolders.UniversalCallToActionViewHolder
import com.qualetra.onechartpatient.global.viewHolders.UniversalCellViewHolder
import com.qualetra.onechartpatient.global.viewHolders.UniversalHeaderViewHolder

class UniversalFeatureAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so no rows show until update is called.
     */
    private var rows: List<UniversalFeatureRow> = mutableListOf()

    /**
     * onCreateViewHolder matches on the same ordinals, so the two sides agree whatever order the
     * enum constants are in.
     */
    override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        UniversalFeatureType.HEADER.ordinal -> UniversalHeaderViewHolder(
            inflateLayout(R.layout.item_universal_header, parent)
        )
        UniversalFeatureType.CALL_TO_ACTION.ordinal -> UniversalCallToActionViewHolder(
            inflateLayout(R.layout.item_universal_calltoaction_card, parent),
            parent
        )
        // ACTION_FEATURE reuses the cell holder with the home action layout; any type not listed
        // gets the plain cell layout.
        UniversalFeatureType.ACTION_FEATURE.ordinal -> UniversalCellViewHolder(inflateLayout(R.layout.item_home_action_item, parent))
        else -> UniversalCellViewHolder(
            inflateLayout(
                R.layout.item_universal_cell,
                parent
            )
        )
    }

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (row.type) {
            // The casts match the holders created above; HEADER rows need a non-null headerTitle
            // and every other row a non-null feature, or !! throws.
            UniversalFeatureType.HEADER -> (holder as UniversalHeaderViewHolder).build(row.headerTitle!!)
            UniversalFeatureType.CALL_TO_ACTION -> {
                (holder as UniversalCallToActionViewHolder).buildCTA(row.feature!!, holder.parent.context, row.headerTitle)
            }
            UniversalFeatureType.ACTION_FEATURE ->
                (holder as UniversalCellViewHolder).build(row.feature!!)
            else -> (holder as UniversalCellViewHolder).build(row.feature!!)
        }
    }

    fun update(rows: List<UniversalFeatureRow>) {
        this.rows = rows
        // Every row is redrawn, since no per-item change is reported.
        notifyDataSetChanged()
    }

    /**
     * attachToRoot is false because RecyclerView attaches the view itself.
     */
    private fun inflateLayout(layout: Int, parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(layout, parent, false)
}
