/*
 * Runs a debounced search by logging the text and handing it to the listener fragment's
 * searchView.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.util.Log

class DelayedQueryRunnable(private val listener: SearchQueryListener, val newText: String) :
    Runnable {
    override fun run() {
        Log.e("onQueryTextChange", newText)
        listener.fragment.searchView(newText)
    }
}
