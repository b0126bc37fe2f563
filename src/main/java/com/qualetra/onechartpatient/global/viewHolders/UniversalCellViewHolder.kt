package com.qualetra.onechartpatient.global.viewHolders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.models.Feature

/**
 * A feature as a list cell or as a home action item; the home layout has no subtitle.
 */
class UniversalCellViewHolder(private val cellView: View) : RecyclerView.ViewHolder(cellView) {

    fun build(feature: Feature) {
        cellView.findViewById<ImageView>(R.id.cellImageView).setImageResource(feature._image)
        cellView.findViewById<TextView>(R.id.cellTitleTextView).text = feature.title
        (cellView.findViewById<View>(R.id.cellSubtitleTextView) as TextView?)?.text = feature.subTitle
        cellView.setOnClickListener(feature._onClickListener)
    }
}
