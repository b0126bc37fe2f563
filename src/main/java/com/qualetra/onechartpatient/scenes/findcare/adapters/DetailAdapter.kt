/*
 * Shows a doctor's or location's detail screen as one RecyclerView list of mixed rows, where each
 * FindDoctorDetailRow picks its card through its DoctorDetailType. getItemViewType turns the row's
 * type into its enum ordinal. onCreateViewHolder maps that ordinal back to the enum to inflate the
 * matching layout and holder. onBindViewHolder switches on the same type to cast the holder and
 * hand it the row. The row list is the only state; it starts empty and is filled only by update,
 * which replaces it and redraws every row.
 */
package com.qualetra.onechartpatient.scenes.findcare.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.viewHolders.UniversalCellViewHolder
import com.qualetra.onechartpatient.global.viewHolders.UniversalHeaderViewHolder
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorDetailType
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.DoctorBasicDetailCardViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.DoctorDetailLocationViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.DoctorEducationViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.DoctorInsuranceViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.DoctorRatingViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.DoctorServiceHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.LocationBasicDetailCardViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.LocationDetailCommunicationViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.LocationDetailDirectionViewHolder
import com.qualetra.onechartpatient.scenes.findcare.viewHolders.LocationOverviewViewHolder

class DetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows in display order; getItemCount stays 0 until update supplies a list.
     */
    private var rows: List<FindDoctorDetailRow> = listOf()

    override fun getItemViewType(position: Int): Int {
        // The ordinal is the view type, and onCreateViewHolder indexes DoctorDetailType.values()
        // with it, so both methods rely on the same enum order.
        return rows[position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Example: a row of type EDUCATION returns EDUCATION.ordinal from getItemViewType, and
        // that number selects EDUCATION here, which inflates the education card. Any type without
        // its own branch gets the universal cell layout.
        return when (DoctorDetailType.values()[viewType]) {
            DoctorDetailType.HEADER -> UniversalHeaderViewHolder(
                inflateLayout(R.layout.item_universal_header, parent)
            )
            // Most holders also receive the parent ViewGroup, and onBindViewHolder later passes
            // holder.parent.context into their build calls.
            DoctorDetailType.DOCTOR_BASIC_DETAIL -> DoctorBasicDetailCardViewHolder(inflateLayout(R.layout.find_care_item_basicdetail_card,parent),parent)
            // SERVICE and LOCATION inflate the same list-card layout and differ only in holder
            // class.
            DoctorDetailType.SERVICE -> DoctorServiceHolder(inflateLayout(R.layout.find_care_list_card,parent),parent)
            DoctorDetailType.LOCATION -> DoctorDetailLocationViewHolder(inflateLayout(R.layout.find_care_list_card,parent),parent)
            DoctorDetailType.EDUCATION -> DoctorEducationViewHolder(inflateLayout(R.layout.find_care_item_detail_education_card,parent),parent)
            DoctorDetailType.INSURANCE -> DoctorInsuranceViewHolder(inflateLayout(R.layout.find_care_item_detail_service_card,parent),parent)
            DoctorDetailType.PATIENT_RATING -> DoctorRatingViewHolder(inflateLayout(R.layout.find_care_item_detail_rating_card,parent),parent)
            DoctorDetailType.LOCATION_BASIC_DETAIL -> LocationBasicDetailCardViewHolder(inflateLayout(R.layout.find_care_item_location_basicdetail_card,parent),parent)
            DoctorDetailType.OVERVIEW -> LocationOverviewViewHolder(inflateLayout(R.layout.find_care_item_location_detail_overview,parent),parent)
            DoctorDetailType.COMMUNICATE -> LocationDetailCommunicationViewHolder(inflateLayout(R.layout.find_care_item_location_detail_communicate,parent),parent)
            DoctorDetailType.DIRECTIONS -> LocationDetailDirectionViewHolder(inflateLayout(R.layout.find_care_item_locaion_detail_direction,parent),parent)
            else -> UniversalCellViewHolder(inflateLayout(R.layout.item_universal_cell, parent))
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]

        // Each branch casts the holder to the class onCreateViewHolder made for the same type, so
        // a branch that disagrees with onCreateViewHolder throws ClassCastException. Types that
        // fell to the universal cell are left unbound.
        when (row.type) {
            DoctorDetailType.HEADER -> {
                // headerTitle is nullable on the row, so a HEADER row without a title throws
                // NullPointerException at the !! below.
                val header = row.headerTitle
                (holder as UniversalHeaderViewHolder).build(header!!)
            }
            DoctorDetailType.DOCTOR_BASIC_DETAIL -> {
                (holder as DoctorBasicDetailCardViewHolder).build(row,holder.parent.context)
            }
            DoctorDetailType.SERVICE -> {
                (holder as DoctorServiceHolder).build(row,holder.parent.context)
            }
            DoctorDetailType.LOCATION -> {
                (holder as DoctorDetailLocationViewHolder).build(row,holder.parent.context)
            }
            DoctorDetailType.EDUCATION -> {
                (holder as DoctorEducationViewHolder).build(row,holder.parent.context)
            }
            DoctorDetailType.INSURANCE -> {
                (holder as DoctorInsuranceViewHolder).build(row,holder.parent.context)
            }
            DoctorDetailType.PATIENT_RATING -> {
                (holder as DoctorRatingViewHolder).build(row,holder.parent.context)
            }
            DoctorDetailType.LOCATION_BASIC_DETAIL -> {
                (holder as LocationBasicDetailCardViewHolder).build(row,holder.parent.context)
            }
            DoctorDetailType.OVERVIEW -> {
                (holder as LocationOverviewViewHolder).build(row,holder.parent.context)
            }
            DoctorDetailType.COMMUNICATE -> {
                (holder as LocationDetailCommunicationViewHolder).build(row,holder.parent.context)
            }
            DoctorDetailType.DIRECTIONS -> {
                (holder as LocationDetailDirectionViewHolder).build(row,holder.parent.context)
            }
            else -> {}
        }
    }

    /**
     * Keeps the caller's list reference as given, without copying it. notifyDataSetChanged rebinds
     * every visible row with no per-item diffing, so callers pass the whole new list each time.
     */
    fun update(rows: List<FindDoctorDetailRow>) {
        this.rows = rows
        notifyDataSetChanged()
    }

    /**
     * attachToRoot is false because RecyclerView adds the view itself. Inflating against parent
     * still applies the layout params declared in the XML.
     */
    private fun inflateLayout(@LayoutRes item : Int, parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(
            item,
            parent,
            false
        )
    }
}
