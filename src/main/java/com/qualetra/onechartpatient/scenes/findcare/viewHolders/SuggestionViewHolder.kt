/*
 * Binds the suggestion row by attaching a layout manager and a SuggestionAdapter, both supplied by
 * the caller, to its inner RecyclerView.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.adapters.SuggestionAdapter

class SuggestionViewHolder (private var suggestionView: View) :
    RecyclerView.ViewHolder(suggestionView) {

    fun build(
        layoutManager: RecyclerView.LayoutManager,
        adapter: SuggestionAdapter
    ) {
        // The layout manager must not already belong to another RecyclerView, or setting it
        // throws. Fixed size lets content changes skip resizing this list.
        suggestionView.findViewById<RecyclerView>(R.id.rowRecyclerView)
            .setHasFixedSize(true)
        suggestionView.findViewById<RecyclerView>(R.id.rowRecyclerView).layoutManager =
            layoutManager
        suggestionView.findViewById<RecyclerView>(R.id.rowRecyclerView).adapter =
            adapter
    }
}
