/*
 * Lists a doctor's practice locations as tappable cards, each with a title and a rounded image,
 * and opens the location detail screen for the card that was tapped. The constructor keeps only
 * entries with a non-null, non-empty label, so every position refers to this filtered copy and not
 * to the caller's list. onBindViewHolder sets the title, loads the image through bindImage, and
 * attaches a click listener that navigates with the location's drupalLocationId.
 */
package com.qualetra.onechartpatient.scenes.findcare.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.extensions.getFindNavController
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.global.utils.PlaceImageHolder

class DoctorDetailLocationAdapter(ctx: Context?, locationList: List<FindADoctorSearchResponse.Doctor.Location?>):
    RecyclerView.Adapter<DoctorDetailLocationAdapter.MyViewHolder>(){
    private val inflater: LayoutInflater
    private val mContext: Context?
    private val locationList: MutableList<FindADoctorSearchResponse.Doctor.Location?> = ArrayList()

    /**
     * Example: given [A with label "Main", null, B with label "", C with label "North"], only A
     * and C are kept, so getItemCount returns 2.
     */
    init {
        inflater = LayoutInflater.from(ctx)
        mContext = ctx
        for (location in locationList) {
            if (location?.label != null && !location?.label?.equals("")!!) {
                this.locationList.add(location)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.find_care_item_detail_location_card, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.locationTitle.text = locationList[position]?.label
        // Both the context and the location's fieldLocationImage must be non-null here, or the !!
        // throws.
        bindImage(mContext!!, holder.img, locationList[position]?.fieldLocationImage!!)
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val navController = v?.getFindNavController()
                // The id is looked up when the card is tapped, using the position captured when
                // the card was bound.
                val bundle = bundleOf("locationNid" to locationList[position]?.drupalLocationId)
                // Navigation happens only if a NavController can be found from the tapped view;
                // otherwise the tap does nothing.
                if (navController != null) {
                    navController.navigate(R.id.location_detailfragment,bundle)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return locationList.size
    }

    private fun bindImage(context : Context, view: ImageView, url: String){

        // A URL containing this marker loads the bundled location placeholder drawable and makes
        // no network request. Any other URL is loaded from the network with request options that
        // PlaceImageHolder builds from the same drawable. Both paths use fitCenter and a 10px
        // corner radius.
        if(url.contains("locations_placeholder_1020_")){
            Glide.with(context).load(R.drawable.ic_location_placeholder)
                .fitCenter()
                .transform(
                    RoundedCorners(10) //applying rounded corner with 10px radius
                )
                .into(view)
        } else {
            val placeholderHolder = PlaceImageHolder.getPlaceImageHolder(context, R.drawable.ic_location_placeholder, "Radius")
            Glide.with(context).load(url)
                .fitCenter()
                .transform(
                    RoundedCorners(10) //applying rounded corner with 10px radius
                )
                .apply(placeholderHolder)
                .into(view)
        }

    }
    /**
     * Looks up the title, image and divider views from the inflated card each time a holder is
     * created.
     */
    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        lateinit var locationTitle: TextView
        lateinit var img: ImageView
        lateinit var divider: View

        init {
            locationTitle = itemView.findViewById(R.id.doctorlocation_titleTextView)
            img = itemView.findViewById(R.id.locationImageView)
            divider = itemView.findViewById(R.id.divider)
            locationTitle = itemView.findViewById(R.id.doctorlocation_titleTextView)
            img = itemView.findViewById(R.id.locationImageView)
            divider = itemView.findViewById(R.id.divider)

        }
    }

}
