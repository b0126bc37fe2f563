/*
 * Inflates the find-care bottom item layout for one list row and keeps its text view, image and
 * relative layout so an adapter can fill them.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.R

/**
 * attachToRoot is false because RecyclerView attaches the item view itself and fails if the view
 * already has a parent.
 */
class BottomSheetViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(
    R.layout.find_care_bottom_item,
    parent,
    false
)) {


    val text: TextView = itemView.findViewById(R.id.bottom_item)
    val img: ImageView = itemView.findViewById(R.id.img)
    val real: RelativeLayout = itemView.findViewById(R.id.real)
}
