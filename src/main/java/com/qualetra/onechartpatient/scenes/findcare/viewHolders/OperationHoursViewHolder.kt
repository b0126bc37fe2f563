/*
 * Binds a nested list by attaching the layout manager and adapter supplied by the caller to the
 * inner RecyclerView.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.adapter.OperationHoursAdapter
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalCTAandLabelRows

class OperationHoursViewHolder(private var keyValueView: View) :
    RecyclerView.ViewHolder(keyValueView) {

    fun build(
        layoutManager: RecyclerView.LayoutManager,
        adapter: OperationHoursAdapter,
        findImmediateCareRow: UniversalCTAandLabelRows
    ) {
        // A LayoutManager can belong to only one RecyclerView at a time, so the caller must pass
        // one that is not attached elsewhere. Fixed size means adapter changes do not resize the
        // list view itself.
        keyValueView.findViewById<RecyclerView>(R.id.find_immediate_care_bottom_sheet)
            .setHasFixedSize(true)
            keyValueView.findViewById<RecyclerView>(R.id.find_immediate_care_bottom_sheet).layoutManager =
            layoutManager
            keyValueView.findViewById<RecyclerView>(R.id.find_immediate_care_bottom_sheet).adapter =
            adapter
    }
}
