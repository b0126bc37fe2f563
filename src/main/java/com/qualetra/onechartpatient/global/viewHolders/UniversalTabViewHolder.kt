/*
 * Rebuilds the tab strip from SuggestionRow titles each time the row is bound. It also wires the
 * filter button to the fragment that hosts the list.
 */
package com.qualetra.onechartpatient.global.viewHolders

import android.view.View
import android.widget.ImageView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.fragments.FindCareFragment
import com.qualetra.onechartpatient.scenes.findcare.models.SuggestionRow

/**
 * The Doctors / Locations tabs of the search list, with the filter button that opens the filter
 * sheet.
 */
class UniversalTabViewHolder(private val tabView: View) : RecyclerView.ViewHolder(tabView) {

    fun build(tabs: List<SuggestionRow>) {
        val tabLayout = tabView.findViewById<TabLayout>(R.id.findCareTabLayout)
        // Clearing listeners and tabs first keeps a rebound holder from stacking duplicate tabs or
        // listeners.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.removeAllTabs()
        for (row in tabs) {
            tabLayout.addTab(tabLayout.newTab().setText(row.title), row.flag)
        }
        // Only the first row's objects becomes the listener, and it is added after the tabs exist.
        tabs.firstOrNull()?.objects?.let { tabLayout.addOnTabSelectedListener(it) }

        tabView.findViewById<ImageView>(R.id.findCareFilterButton).setOnClickListener {
            // findFragment walks up from the button to the fragment that hosts it, which must be a
            // FindCareFragment.
            FragmentManager.findFragment<FindCareFragment>(it).setupFindCareFilterBottomSheetButton(it)
        }
    }
}
