/*
 * Holds a header row's view and, on each build, writes the given title into its header text view.
 */
package com.qualetra.onechartpatient.global.viewHolders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R

class UniversalHeaderViewHolder(private val headerView: View) : RecyclerView.ViewHolder(headerView) {

    fun build(title: String) {
        headerView.findViewById<TextView>(R.id.headerTitleTextView).text = title
    }
}
