/*
 * Lists a doctor's treatments as tappable titles, each opening that service's web page inside the
 * app. The constructor copies only treatments with a non-null, non-empty label, and every position
 * indexes that filtered list. Tapping a title builds a full link from the service_url string
 * resource plus the treatment's url, then navigates to webFragment with the link and the label.
 */
package com.qualetra.onechartpatient.scenes.findcare.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.extensions.getFindNavController
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse

class DoctorDetailServiceCardAdapter(ctx:Context?,
                                     serviceList:List<FindADoctorSearchResponse.Doctor.Treatment?>)
    :RecyclerView.Adapter<DoctorDetailServiceCardAdapter.MyViewHolder>(){
    private val inflater: LayoutInflater
    private val mContext: Context?
    private val serviceList: MutableList<FindADoctorSearchResponse.Doctor.Treatment?> = ArrayList()

    init {
        inflater = LayoutInflater.from(ctx)
        mContext = ctx
        for (treatment in serviceList) {
            if (treatment?.label != null && !treatment?.label?.equals("")!!) {
                this.serviceList.add(treatment)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = inflater.inflate(R.layout.find_care_item_detail_service_card, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The !! holds here because init dropped null treatments.
        holder.serviceTitle.setText(serviceList[position]!!.label)
        // The listener is set on the title text only, not on the whole card.
        holder.serviceTitle.setOnClickListener(object  : View.OnClickListener{
            override fun onClick(v: View?) {
                v?.let { showServiceOnWeb(it,mContext!!,serviceList[position]!!.url,serviceList[position]!!.label) }
            }
        })
        // The divider is hidden only when the list holds exactly one service.
        if(serviceList.size==1)
        {
            holder.divider.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return serviceList.size
    }

    private fun showServiceOnWeb(view : View, context: Context,serviceUrl: String?,title: String?) {

        // Example: with a service_url base of B and a serviceUrl of "x", the link is B followed by
        // "x". Kotlin string concatenation turns a null serviceUrl into the text "null".
        val serviceLink = context.getString(R.string.service_url)+serviceUrl
        val bundle = bundleOf("url" to serviceLink, "name" to title)
        // If no NavController can be found from the tapped view, the tap is ignored.
        val navController = view.getFindNavController()
        if (navController != null) {
            navController.navigate(R.id.webFragment, bundle)
        }
    }

    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        lateinit var serviceTitle: TextView
        lateinit var divider: View

        init {
            serviceTitle = itemView.findViewById(R.id.service_titleTextView)
            divider = itemView.findViewById(R.id.divider)

        }
    }

}
