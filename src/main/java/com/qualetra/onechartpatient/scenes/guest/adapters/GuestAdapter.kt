/*
 * Shows guest call-to-action rows in a RecyclerView. Each row's type ordinal is its view type, and
 * every view type gets a UniversalCallToActionViewHolder on the same card layout. Binding fills
 * only CALL_TO_ACTION_ICON_HEADER rows, through buildGuestUserCTA. updateData swaps the whole list
 * and redraws it.
 */
package com.qualetra.onechartpatient.scenes.guest.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.viewHolders.UniversalCallToActionViewHolder
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalCTAandLabelRowType
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalGuestCTAandLabelRows

class GuestAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until updateData runs; the list is replaced as a whole,
     * never edited in place.
     */
    private var rows: List<UniversalGuestCTAandLabelRows> = arrayListOf()

    override fun getItemViewType(position: Int): Int{
        // The type's ordinal is compared against enum ordinals in onCreateViewHolder, so both
        // sides stay in step even if the enum is reordered.
        return rows[position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context);
        // Both branches build a UniversalCallToActionViewHolder, so the cast in onBindViewHolder
        // holds for any row type.
        return if(viewType == UniversalCTAandLabelRowType.CALL_TO_ACTION_ICON_HEADER.ordinal){
            UniversalCallToActionViewHolder ( inflater.inflate(R.layout.item_universal_calltoaction_card, parent, false), parent)
        } else{
            UniversalCallToActionViewHolder ( inflater.inflate(R.layout.item_universal_calltoaction_card, parent, false), parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (rows[position].type){
            UniversalCTAandLabelRowType.CALL_TO_ACTION_ICON_HEADER -> {
                val universalCallToActionViewHolder: UniversalCallToActionViewHolder = holder as UniversalCallToActionViewHolder
                // Passes the whole row, not only its inner feature row.
                universalCallToActionViewHolder.buildGuestUserCTA(rows[position])
            }
            else -> return
        }
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    fun updateData(rows: List<UniversalGuestCTAandLabelRows>){
        // Keeps the caller's list reference; later changes to that list show only after another
        // notify.
        this.rows = rows;
        // No diff is computed, so every visible row rebinds.
        notifyDataSetChanged();
    }
}
