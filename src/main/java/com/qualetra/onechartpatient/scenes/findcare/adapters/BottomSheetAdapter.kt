/*
 * Drives a bottom-sheet list of filter pills whose rows live in a companion-object list, so every
 * adapter instance reads and mutates the same rows. updateAll replaces that list, and binding
 * shows each row's title and subtitle, with the check image and blue text only on selected rows. A
 * tap toggles selection in single or multiple mode depending on type. It then redraws, hides the
 * fragment's list behind its progress bar and passes the mutated list to the view model through
 * filterButton.
 */
package com.qualetra.onechartpatient.scenes.findcare.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.fragments.BottomSheetFragment
import com.qualetra.onechartpatient.scenes.findcare.models.FilterButton
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.BottomSheetViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewModels.BottomSheetViewModel

class BottomSheetAdapter(
    val type: String,
    private val bottomViewModel: BottomSheetViewModel,
    private val filterButton: FilterButton
) : RecyclerView.Adapter<BottomSheetViewHolder>() {
    companion object {
        /**
         * getItemCount force-unwraps this, so assigning null makes the next count call throw.
         */
        var arrayList: MutableList<FilterButton>? = ArrayList<FilterButton>()
    }

    /**
     * Captured from the parent when a holder is created; binding reads it for text colors.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottomSheetViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        return BottomSheetViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: BottomSheetViewHolder, position: Int) {
        holder.text.text =
            arrayList?.get(position)?.title + " (" + arrayList?.get(position)?.subtitle + ")"

        // A null status leaves the recycled holder's visibility and color as they were.
        val status = arrayList?.get(position)?.isSelected
        if (status == true) {
            holder.img.visibility = View.VISIBLE
            context?.getColor(R.color.nmed_website_blue)?.let { holder.text.setTextColor(it) }
        } else if (status == false) {
            holder.img.visibility = View.GONE
            context?.getColor(R.color.bottom_text)?.let { holder.text.setTextColor(it) }
        }

        holder.real.setOnClickListener {
            clickHandling(position)
            notifyDataSetChanged()
            BottomSheetFragment.recyclerView?.visibility = View.INVISIBLE
            BottomSheetFragment.progressBar2?.visibility = View.VISIBLE
            filterButton.listPills = arrayList
            bottomViewModel.setData(filterButton)
        }
    }

    override fun getItemCount(): Int {
        return arrayList!!.size
    }

    private fun clickHandling(position: Int) {
        // Any other type string changes no selection, but the click still redraws and sends data
        // to the view model.
        when (type) {
            "Single" -> singleSelection(position)
            "Multiple" -> {
                arrayList?.set(position, inverseRow(position, arrayList)!!)
            }
        }
    }

    private fun singleSelection(pos: Int) {
        arrayList = reset(arrayList, pos)
    }

    private fun inverseRow(pos: Int, list: MutableList<FilterButton>?): FilterButton? {
        var row = list?.get(pos)
        // A false flag becomes true and a true flag becomes false; a null row is returned
        // unchanged.
        row?.isSelected = row?.isSelected == false
        return row
    }

    // Toggles the row at the given position and deselects every other row
    private fun reset(list: MutableList<FilterButton>?, position: Int):MutableList<FilterButton>? {
        val size = list!!.size
        // With row 1 selected, tapping 1 leaves all rows false, while tapping 2 leaves only row 2
        // true, so single mode can end with nothing selected.
        for (i in 0..(size - 1)) {
            var intermediate = list.get(i)
            if (i == position) {
                intermediate = inverseRow(position, list)!!
            } else {
                intermediate?.isSelected = false
            }
            intermediate?.let { list.set(i, it) }
        }
        return list
    }

    // arbitrary update method to set the initial as well as subsequent updates
    fun updateAll(rowsToUpdate: MutableList<FilterButton>) {
        arrayList = rowsToUpdate
        notifyDataSetChanged()
    }
}
