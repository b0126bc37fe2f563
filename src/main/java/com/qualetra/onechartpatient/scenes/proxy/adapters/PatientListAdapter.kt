/*
 * Shows every person returned by WPAPIPersonManager as a row with name and photo, and puts a check
 * on the row whose name equals the passed patientName. The person list is read once when the
 * adapter is built, one cell is inflated per row, and each position's person goes to
 * PatientViewHolder.setup. Tapping a row makes that person current, runs the caller's
 * adapterOnClick with the person, then invalidates DataViewModel data for the activity.
 */
package com.qualetra.onechartpatient.scenes.proxy.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.viewModels.DataViewModel

import epic.mychart.android.library.api.shared.IWPPerson
import epic.mychart.android.library.api.shared.WPAPIPersonManager

class PatientListAdapter(
    private var context: Context,
    private var fragmentManager: FragmentManager,
    private val activity: Activity,
    private val patientName: String,
    val adapterOnClick: (Any) -> Unit)


    :
    RecyclerView.Adapter<PatientListAdapter.PatientViewHolder>() {

    /**
     * Read once at construction; getItemCount and onBindViewHolder both use this same list, so
     * bound positions always fall within its size.
     */
    private val patientList: List<IWPPerson> = WPAPIPersonManager.getPersonList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatientViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user_proxylist_universal_cell, parent, false)
        return PatientViewHolder(view, activity, adapterOnClick)
    }


    override fun getItemCount(): Int {
        return patientList.size
    }


    override fun onBindViewHolder(holder: PatientViewHolder, position: Int) {
        holder.setup(context, patientList[position], patientName)

    }


    class PatientViewHolder(
        private var patientProxyView: View,
        private var activity: Activity,
        val adapterOnClick: (Any) -> Unit
    ) :
        RecyclerView.ViewHolder(patientProxyView) {

        // Bind data to the view we pass in from onCreateViewHolder
        fun setup(context: Context, patientData: IWPPerson, patientName: String) {
            patientProxyView.findViewById<TextView>(R.id.proxyListTextView).text = patientData.name
            patientProxyView.findViewById<ImageView>(R.id.proxyListImageView).setImageBitmap(
                patientData.getPhoto(
                    patientProxyView.context,
                    true
                )
            )
            // Both branches set visibility because holders are reused; without the GONE branch a
            // recycled row could keep the check of the person it showed before.
            if(patientName == patientData.name){
                patientProxyView.findViewById<ImageView>(R.id.ProxyUserListCheck).visibility = View.VISIBLE
            } else {
                patientProxyView.findViewById<ImageView>(R.id.ProxyUserListCheck).visibility = View.GONE
            }
                // The current person is set first, so WPAPIPersonManager already holds the tapped
                // person when adapterOnClick and DataViewModel.invalidateData run.
                patientProxyView.setOnClickListener {
                    WPAPIPersonManager.setCurrentPerson(context, patientData)
                    adapterOnClick(patientData)
                    DataViewModel.invalidateData(activity)
                }

            }
    }
}
