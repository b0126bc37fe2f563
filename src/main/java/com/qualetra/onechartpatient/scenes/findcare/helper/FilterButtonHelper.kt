/*
 * Builds filter pills for the find-care screen and restores their earlier selection. The
 * six-argument pillsRow finds the previous button with the same title in localMatchedData and
 * copies its selected state. For its sub-pills it copies the titles that were selected, then wires
 * a click to FindCareFragment.openBottom. The one-argument pillsRow gathers finished buttons into
 * a FILTER_BUTTON_LIST row, and the private helpers match by title and read only the first match.
 */
package com.qualetra.onechartpatient.scenes.findcare.helper

import android.view.View

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.fragments.FindCareFragment
import com.qualetra.onechartpatient.scenes.findcare.models.FilterButton
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType

class FilterButtonHelper {

    companion object {
        fun pillsRow(pillsList: List<FilterButton>): FindCareRow {
            val row = FindCareRow(FindCareRowType.FILTER_BUTTON_LIST)
            // Copies the list, so later edits to the row's list leave the caller's list unchanged.
            row.filterButtons = pillsList.toMutableList()
            return row
        }
        fun pillsRow(title: String, type: String, subTitle: Int, listPills: Map<String, Int>?, localMatchedData: List<FilterButton>?, isAZ: Boolean): FilterButton {
            val currentCollection = cardMatch(localMatchedData, title)
            val filterButton = FilterButton()
            filterButton.isSelected = isCardSelected(currentCollection)
            filterButton.title = title
            if (listPills != null)
                // Example: previous sub-pills x (selected) and y, with listPills {x: 3, y: 5, z:
                // 1}, give pills x, y and z with subtitles 3, 5 and 1, and only x selected.
                filterButton.listPills = listSubCategory(listPills, subCategorySelection(currentCollection)).toMutableList()
            filterButton.subtitle = subTitle
            // Only "Multiple" sets the expand icon; other types leave the image and its visibility
            // at their FilterButton defaults.
            if (type == "Multiple") {
                filterButton.image = R.drawable.ic_expand
                filterButton.isImageVisible = true
            }
            filterButton.type = type
            filterButton.clickListener = View.OnClickListener {
                FindCareFragment.openBottom(it, filterButton, isAZ)
            }
            return filterButton
        }

        private fun listSubCategory(listPills: Map<String, Int>, listSelected: List<FilterButton>?): List<FilterButton> {
            val subCategoryList = mutableListOf<FilterButton>()

            val selectedList = mutableListOf<FilterButton>()
            if (listSelected != null)
                listSelected.forEach { if(it.isSelected) selectedList.add(it)}

            // The pills follow the map's key order.
            listPills.keys.forEach {
                val listPill = FilterButton()
                listPill.title = it
                listPill.subtitle = listPills[it]
                listPill.isSelected = isCardSelected(cardMatch(selectedList, it))
                subCategoryList.add(listPill)
            }
            return subCategoryList
        }

        private fun cardMatch(locationFilter: List<FilterButton>?, title: String) : List<FilterButton>? {
            // Returns null, treated as no match, when the list is missing or empty or its first
            // entry has a null title, even if later entries have titles.
            if (locationFilter == null || locationFilter.isEmpty() || locationFilter[0].title == null) return null
            return locationFilter.filter { it.title == title }
        }
        private fun isCardSelected(locationFilter: List<FilterButton>?) : Boolean {
            val isEmpty = locationFilter == null || locationFilter.isEmpty()
            return !isEmpty && locationFilter!![0].isSelected
        }
        private fun subCategorySelection(locationFilter: List<FilterButton>?): List<FilterButton>? {
            if (locationFilter == null || locationFilter.isEmpty() || locationFilter[0].listPills == null) return null
            return locationFilter[0].listPills
        }
    }
}
