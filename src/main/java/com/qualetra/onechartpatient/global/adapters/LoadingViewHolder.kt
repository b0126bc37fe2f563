/*
 * Holds a loading row for a RecyclerView; build switches its progress bar to indeterminate mode so
 * it animates with no set progress value.
 */
package com.qualetra.onechartpatient.global.adapters

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R

class LoadingViewHolder(private val progress: View) : RecyclerView.ViewHolder(progress) {

    fun build() {
        val progressBar = progress.findViewById<ProgressBar>(R.id.progressBar1)
        progressBar.isIndeterminate = true
    }
}
