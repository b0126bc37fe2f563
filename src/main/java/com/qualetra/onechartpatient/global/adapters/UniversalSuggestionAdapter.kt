/*
 * Drives a RecyclerView of find-care search rows: each FindCareRow's type ordinal picks a layout
 * and view holder, and binding passes that holder the row's fields plus the adapter's query string
 * and tab flag. The row list is a companion-object property, so every instance of this adapter
 * reads and replaces one shared list. The update methods rebuild it by replacing everything,
 * prepending filter rows, appending results after the retained header, suggestion and tab rows, or
 * re-flagging the tab card, and then call notifyDataSetChanged; all but updateRow also strip
 * FILTER_BUTTON_LIST rows.
 */
package com.qualetra.onechartpatient.global.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.viewHolders.UniversalCellViewHolder
import com.qualetra.onechartpatient.global.viewHolders.UniversalHeaderViewHolder
import com.qualetra.onechartpatient.global.viewHolders.UniversalTabViewHolder
import com.qualetra.onechartpatient.scenes.findcare.adapters.SuggestionAdapter
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.DoctorLocationViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.DoctorProfileViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.LocationViewCardHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.PageLoadingViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.SuggestionViewHolder

/**
 * queryString is handed to each new SuggestionAdapter and to error rows; flagTab is handed only to
 * error rows, and both change through the update methods.
 */
class UniversalSuggestionAdapter(
    private val context: Context,
    private var queryString: String,
    private var flagTab: Boolean = true,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Shared by all instances through the companion object, so one adapter's update changes
         * what every other instance counts and binds.
         */
        var rows: List<FindCareRow> = mutableListOf()
    }

    /**
     * Both lateinit fields are reassigned on every SUGGESTION bind, so they only ever hold the
     * objects made for the most recent one.
     */
    private lateinit var recyclerLayoutManager: RecyclerView.LayoutManager
    private lateinit var suggestionAdapter: SuggestionAdapter

    /**
     * The enum ordinal is the view type, which onCreateViewHolder compares against the same
     * ordinals to choose a holder.
     */
    override fun getItemViewType(position: Int): Int {
        return rows[position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            // Any type without its own branch here, FILTER_BUTTON_LIST among them, falls through
            // to UniversalCellViewHolder.
            viewType == FindCareRowType.HEADER.ordinal ->
                UniversalHeaderViewHolder(
                    inflateLayout(R.layout.item_universal_header, parent)
                )
            viewType == FindCareRowType.SUGGESTION.ordinal ->
                SuggestionViewHolder(
                    inflateLayout(R.layout.find_care_recycler_list, parent)
                )
            viewType == FindCareRowType.TAB_CARD.ordinal ->
                UniversalTabViewHolder(
                    inflateLayout(R.layout.find_care_tab, parent)
                )
            viewType == FindCareRowType.DOCTOR_PROFILE.ordinal ->
                DoctorProfileViewHolder(
                    parent.context,
                    inflateLayout(R.layout.find_care_doctor_card, parent)
                )
            viewType == FindCareRowType.VIEW_LOAD.ordinal ->
                LoadingViewHolder(
                    inflateLayout(R.layout.find_care_loading, parent),
                )
            viewType == FindCareRowType.PAGE_LOAD.ordinal ->
                PageLoadingViewHolder(
                    inflateLayout(R.layout.find_care_page_loading, parent),
                )
            viewType == FindCareRowType.ERROR_HANDLING.ordinal ->
                ErrorViewHolder(
                    inflateLayout(R.layout.find_care_error_holder, parent)
                )
            viewType == FindCareRowType.LOCATION_CARD.ordinal ->
                LocationViewCardHolder(
                    inflateLayout(R.layout.find_care_location_card, parent)
                )
            // Both types get DoctorLocationViewHolder and reuse the LOCATION_CARD layout with a
            // different holder class.
            viewType == FindCareRowType.DOCTOR_LOCATION.ordinal || viewType == FindCareRowType.CALL_APPOINTMENT.ordinal ->
                DoctorLocationViewHolder(
                    inflateLayout(R.layout.find_care_location_card, parent)
                )
            else -> UniversalCellViewHolder(
                inflateLayout(R.layout.item_universal_cell, parent)
            )
        }
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast below relies on onCreateViewHolder having built the matching holder for this
        // row's type; a mismatch throws ClassCastException. Fields read with !! must be non-null
        // for their type or binding throws.
        val row = rows[position]
        when (row.type) {
            FindCareRowType.HEADER -> {
                (holder as UniversalHeaderViewHolder).build(
                    row.headerTitle!!
                )
            }
            FindCareRowType.SUGGESTION -> {
                // A fresh nested adapter is built from this row's suggestion list and the current
                // query on every bind.
                suggestionAdapter = SuggestionAdapter(row.suggestionList, queryString)
                recyclerLayoutManager = LinearLayoutManager(context)

                (holder as SuggestionViewHolder).build(
                    recyclerLayoutManager, suggestionAdapter,
                )
            }
            FindCareRowType.TAB_CARD -> {
                (holder as UniversalTabViewHolder).build(
                    row.tabLayout!!,
                )
            }
            FindCareRowType.DOCTOR_PROFILE -> {
                (holder as DoctorProfileViewHolder).build(
                    row.doctorSearch!!,
                    row.doctorLocation,
                )
            }

            FindCareRowType.VIEW_LOAD -> {
                (holder as LoadingViewHolder).build()
            }
            FindCareRowType.PAGE_LOAD -> {
                (holder as PageLoadingViewHolder).build()
            }
            // The error holder gets no row data, only the query and which tab is selected.
            FindCareRowType.ERROR_HANDLING -> {
                (holder as ErrorViewHolder).build(
                    queryString,
                    flagTab,
                )
            }
            FindCareRowType.DOCTOR_LOCATION, FindCareRowType.CALL_APPOINTMENT -> {
                (holder as DoctorLocationViewHolder).build(
                    context,
                    row.doctorLocation,
                    row.callAppointment,
                )
            }
            // locationCard must be set on LOCATION_CARD rows; its callForAppointment is passed
            // separately.
            FindCareRowType.LOCATION_CARD -> {
                (holder as LocationViewCardHolder).build(
                    context,
                    row.locationCard!!,
                    row.locationCard!!.callForAppointment,
                )
            }

            else -> {}
        }
    }

    /**
     * Replaces the whole list. Rows of type FILTER_BUTTON_LIST are removed before the refresh.
     */
    fun updateAll(
        rowsToUpdate: List<FindCareRow>,
        newString: String,
    ) {
        queryString = newString
        rows = rowsToUpdate
        rows = rows.filter { it.type != FindCareRowType.FILTER_BUTTON_LIST }
        notifyDataSetChanged()
    }

    /**
     * Example: rows [A, B] with rowFilter [F, G], where F is a FILTER_BUTTON_LIST row, becomes [F,
     * G, A, B] and then [G, A, B] after filtering.
     */
    fun updateFilter(
        rowFilter: List<FindCareRow>,
    ) {
        if (rows.isNotEmpty() && rows[0].type == FindCareRowType.FILTER_BUTTON_LIST) {
            rows = rows.drop(1)
        }

        rows = rowFilter + rows
        rows = rows.filter { it.type != FindCareRowType.FILTER_BUTTON_LIST }
        notifyDataSetChanged()
    }

    /**
     * Keeps only the header, suggestion and tab rows already in the list, in their order, and
     * appends the new rows after them, so earlier results are replaced rather than accumulated.
     */
    fun updateListRow(
        rowsAppend: List<FindCareRow>,
        newString: String,
    ) {
        queryString = newString
        rows = rowPreceding() + rowsAppend

        // More than one tab card means the old, first one is dropped
        if (rows.count { it.type == FindCareRowType.TAB_CARD } > 1) {
            // Example: retained [H, S, T1] plus appended [T2, D] gives two tab cards; index 2 (T1)
            // is removed, leaving [H, S, T2, D].
            val oldTab = rows.indexOfFirst { it.type == FindCareRowType.TAB_CARD }
            rows = rows.filterIndexed { index, _ -> index != oldTab }
        }

        rows = rows.filter { it.type != FindCareRowType.FILTER_BUTTON_LIST }
        notifyDataSetChanged()
    }

    /**
     * flag selects the first tab when true and the second when false, and it is also stored for
     * later error-row binds.
     */
    fun updateTabSelection(
        flag: Boolean,
        rowsAppend: List<FindCareRow>,
        rowFilter: List<FindCareRow>,
    ) {
        flagTab = flag
        // rowFilter goes in front of the retained header, suggestion and tab rows, so the tab card
        // is last only when one was retained.
        val filterList = rowFilter + rowPrecedingTab()

        if (filterList.isNotEmpty() && filterList[filterList.lastIndex].type == FindCareRowType.TAB_CARD) {
            // Sets the flags on the existing tab objects in place. When tabLayout is non-null it
            // needs at least two entries or get throws. Example: flag true gives tab 0 true and
            // tab 1 false.
            filterList[filterList.lastIndex].tabLayout?.get(0)?.flag = flag
            filterList[filterList.lastIndex].tabLayout?.get(1)?.flag = !flag
        }

        rows = filterList + rowsAppend
        rows = rows.filter { it.type != FindCareRowType.FILTER_BUTTON_LIST }
        notifyDataSetChanged()
    }

    /**
     * Appends a single row only while no VIEW_LOAD row is present; otherwise the row is dropped
     * with no refresh. FILTER_BUTTON_LIST rows are not stripped here.
     */
    fun updateRow(
        row: FindCareRow,
    ) {
        if (rows.filter { it.type == FindCareRowType.VIEW_LOAD }.isEmpty()) {
            rows = rows + row
            notifyDataSetChanged()
        }
    }

    /**
     * The local list shadows the companion property, so the source is named through the class.
     * Header, suggestion and tab rows are copied in their existing order.
     */
    private fun rowPreceding(): List<FindCareRow> {
        val rows = mutableListOf<FindCareRow>()

        UniversalSuggestionAdapter.rows.forEach {
            if (it.type == FindCareRowType.HEADER ||
                it.type == FindCareRowType.SUGGESTION ||
                it.type == FindCareRowType.TAB_CARD
            ) {
                rows.add(it)
            }
        }

        return rows
    }

    /**
     * Applies the same type selection as rowPreceding to the shared list.
     */
    private fun rowPrecedingTab(): List<FindCareRow> {
        val rows = mutableListOf<FindCareRow>()

        UniversalSuggestionAdapter.rows.forEach {
            if (it.type == FindCareRowType.HEADER ||
                it.type == FindCareRowType.SUGGESTION ||
                it.type == FindCareRowType.TAB_CARD
            ) {
                rows.add(it)
            }
        }

        return rows
    }

    private fun inflateLayout(layout: Int, parent: ViewGroup): View {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        return LayoutInflater.from(parent.context).inflate(layout, parent, false)
    }
}
