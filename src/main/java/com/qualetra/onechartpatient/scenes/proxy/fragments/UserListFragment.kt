/*
 * Bottom sheet that lists the persons to choose from. Once its view exists, it observes
 * currentPatient on the activity-scoped DataViewModel. On each non-null value it builds a fresh
 * PatientListAdapter with that patient's name, so the matching row shows the check. Tapping a row
 * dismisses the sheet through the adapter's callback.
 */
package com.qualetra.onechartpatient.scenes.proxy.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.viewModels.DataViewModel
import com.qualetra.onechartpatient.scenes.proxy.adapters.PatientListAdapter

import epic.mychart.android.library.api.shared.IWPPerson

class UserListFragment : BottomSheetDialogFragment() {


    private lateinit var dataViewModel: DataViewModel
    private lateinit var notificationLayoutManager: RecyclerView.LayoutManager
    private lateinit var patientListAdapter : PatientListAdapter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.user_list_fragment, container, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //observe whatever has been selected as the current patient
        updateUserlistCurrentPatient()
    }

    //obs can be a lifecyclevalue because the view has been created
    private fun updateUserlistCurrentPatient(){
        // Scoping the provider to the activity gives the same DataViewModel, and so the same
        // currentPatient, as anything else that gets it from this activity.
        dataViewModel = ViewModelProvider(activity!! as ViewModelStoreOwner).get(DataViewModel::class.java)
        // Bound to viewLifecycleOwner, so updates stop when the sheet's view is destroyed; a null
        // patient leaves the list unchanged.
        dataViewModel.currentPatient.observe(viewLifecycleOwner) { currentPatient: IWPPerson? ->
            currentPatient?.let {
                configurePatientListRecyclerView(it.name)
            }}

    }

    /**
     * A new adapter is made on every change because the check depends on the name fixed at
     * construction; the dismiss() callback closes the sheet after a row is tapped.
     */
    private fun configurePatientListRecyclerView(currentPatient : String) {

        //Sets the patient data into the recyclerView
        patientListAdapter = PatientListAdapter(requireContext(), activity?.supportFragmentManager!!, requireActivity(), currentPatient, { dismiss() })
        notificationLayoutManager = LinearLayoutManager(context)
        val notifysRecyclerView = requireView().findViewById<RecyclerView>(R.id.userProxyListRecyclerView)
        notifysRecyclerView.setHasFixedSize(true)
        notifysRecyclerView.layoutManager = notificationLayoutManager
        notifysRecyclerView.adapter = patientListAdapter

    }

}
