package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.widget.SearchView
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel.Companion.selectedPosition

class SearchQueryListener(internal val fragment: FindCareFragment) : SearchView.OnQueryTextListener {
    /**
     * Returning false lets the SearchView do its default submit handling as well.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        fragment.searchView(query)
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        fragment.selectedPositionHandling()
        if (selectedPosition <= 0) {
            //Remove all the call back messages
            fragment.handler.removeCallbacks(fragment.runnable)
            //Schedule the search for the latest text after a 500 ms delay
            fragment.runnable = DelayedQueryRunnable(this, newText)
            fragment.handler.postDelayed(fragment.runnable, 500)
        }
        return false
    }
}
