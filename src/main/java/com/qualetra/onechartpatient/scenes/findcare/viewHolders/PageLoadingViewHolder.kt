/*
 * Switches the loading row's progress bar to indeterminate mode, so it spins without a progress
 * value each time the row is bound.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R

class PageLoadingViewHolder(private val progress: View) :
    RecyclerView.ViewHolder(progress) {

    fun build() {
        progress.findViewById<ProgressBar>(R.id.progressBar1).isIndeterminate =
            true
    }
}
