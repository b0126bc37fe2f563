/*
 * Backs a paged bottom-sheet list of location cards with an optional loading spinner. Cards are
 * appended one at a time through add or addAll, or the whole list is replaced through update.
 * While the loading flag is set, getItemViewType shows the last slot as a spinner instead of a
 * card, and the item count does not change. Tapping a card title sets
 * MapViewModel.selectedPosition and navigates to the location detail screen with that card's nid.
 */
package com.qualetra.onechartpatient.scenes.findcare.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.extensions.getFindNavController
import com.qualetra.onechartpatient.global.utils.PlaceImageHolder
import com.qualetra.onechartpatient.scenes.findcare.models.LocationCard
import com.qualetra.onechartpatient.scenes.findcare.viewModels.MapViewModel

internal class LocationListBottomSheetAdapter(ctx: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    private var locationList: MutableList<LocationCard> = mutableListOf()
    private val mContext: Context? = ctx
    private var isLoadingAdded = false
    /**
     * These are the view-type ids that getItemViewType returns and onCreateViewHolder switches on.
     */
    private val LOADING = 0
    private val ITEM = 1

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        var locationTitle: TextView = itemView.findViewById(R.id.doctorlocation_titleTextView )
        var img: ImageView = itemView.findViewById(R.id.locationImageView)
        var divider: View = itemView.findViewById(R.id.locationDivider)
    }

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var progressBar: ProgressBar = itemView.findViewById<ProgressBar>(R.id.load_more_progress)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val viewHolder = when (viewType) {
            ITEM -> {
                view = inflater.inflate(R.layout.find_care_item_detail_location_card, parent, false)
                MyViewHolder(view)
            }
            LOADING -> {
                view = inflater.inflate(R.layout.find_care_loading, parent, false)
                LoadingViewHolder(view)
            }
            else -> null
        }
        // Only 0 and 1 are ever produced. Any other view type would leave viewHolder null and
        // throw here.
        return viewHolder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == ITEM) {

            val locationHolder: MyViewHolder = holder as MyViewHolder
            locationHolder.locationTitle.text = locationList[position].title
            // Both the context and the card's url must be non-null, or this throws.
            bindImage(mContext!!, locationHolder.img, locationList[position].url!!)
            // The listener is replaced on each bind, so it uses the position from the latest bind
            // of this row.
            locationHolder.locationTitle.setOnClickListener { view ->
                MapViewModel.selectedPosition = 1
                view.getFindNavController()?.navigate(R.id.location_detailfragment, bundleOf("locationNid" to locationList[position].nid))

            }

        } else if (viewType == LOADING) {
            val loadingViewHolder: LoadingViewHolder = holder as LoadingViewHolder
            loadingViewHolder.progressBar.visibility = View.VISIBLE
        }

    }

    override fun getItemCount(): Int {
        return locationList.size
    }


    override fun getItemViewType(position: Int): Int {
        // For example, with 5 cards and the footer on, positions 0 to 3 are cards and position 4
        // is a spinner. That last card stays hidden until the flag is cleared and the row is bound
        // again.
        return if (position == locationList.size - 1 && isLoadingAdded) LOADING else ITEM
    }


    //Helpers

    fun addLoadingFooter() {
        // This only flips the flag and calls no notify method, so the spinner appears at the next
        // bind or refresh.
        isLoadingAdded = true
    }

    fun removeLoadingFooter() {
        isLoadingAdded = false
    }

    fun add(locationCard: LocationCard?) {
        locationList.add(locationCard!!)
        // The new card is always appended and announced at the last index.
        notifyItemInserted(locationList.size - 1)
    }

    fun addAll(locationList: List<LocationCard?>) {
        for (item: LocationCard? in locationList) {
            // Null items and items with a blank title are skipped. For example, [A, null, " ", B]
            // adds only A and B, with one insert notification for each.
            if(!item?.title.isNullOrBlank())add(item!!)
        }
    }

    fun update(list: List<LocationCard>?) {
        // A null list throws here. The adapter then holds the caller's list object itself, so
        // later changes to that list show up here.
        locationList = list!! as MutableList<LocationCard>
        notifyDataSetChanged()
    }

    fun getItem(position: Int): LocationCard {
        return locationList[position]
    }

    private fun bindImage(context: Context, view: ImageView, url: String) {
        PlaceImageHolder.getLocationImage(context, url, view)
    }


}
