/*
 * Shows the profile screen: a fixed menu of feature rows, plus a header with the current patient's
 * name, nickname and photo. The menu is built once in onViewCreated from ProfileViewModel rows.
 * The header is refilled whenever the shared currentPatient data emits a non-null patient, through
 * an observer attached in onResume. Observation is bound to the view lifecycle, so updates stop
 * when the view is destroyed.
 */
package com.qualetra.onechartpatient.scenes.profile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.adapters.UniversalFeatureAdapter
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.scenes.profile.viewModel.ProfileViewModel

import epic.mychart.android.library.api.shared.IWPPerson

class ProfileFragment : DefaultFragment() {
    private lateinit var profileLayoutManager: LinearLayoutManager
    private lateinit var profileButtonsLayoutManager: RecyclerView.LayoutManager

    private lateinit var universalFeatureAdapter: UniversalFeatureAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_profile, container, false)

        setToolbarTitle("Profile")
        setBackButton(false)
        return rootView
    }

    /**
     * The observer is added on every resume; the previous one is removed first so only one runs.
     */
    override fun onResume() {
        // called for ehr full name and photo
        dataViewModel.currentPatient.removeObservers(viewLifecycleOwner)
        // Because LiveData hands its latest value to a newly added active observer, each resume
        // refills the header even if the patient has not changed.
        dataViewModel.currentPatient.observe(viewLifecycleOwner, Observer {currentPatient ->
            if (currentPatient != null) {
                // If the fragment has no view at this moment, the update is skipped.
                view?.let { configureProfileRecyclerView(currentPatient, it) }
            }
        })
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        universalFeatureAdapter = UniversalFeatureAdapter()
        // Rows are computed only here, so changes in access show up only after the view is
        // recreated.
        universalFeatureAdapter.update(ProfileViewModel.buildAllRows())

        // set up the RecyclerView buttons on profile screen
        profileButtonsLayoutManager = LinearLayoutManager(context)

        // getView() is the view just passed to onViewCreated, so it is non-null at this point.
        getView()!!.findViewById<RecyclerView>(R.id.profileMenuRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = profileButtonsLayoutManager
            adapter = universalFeatureAdapter
        }
    }

    /**
     * Despite its name, this fills only the header text and image views from the patient.
     */
    private fun configureProfileRecyclerView(currentpatient: IWPPerson, view: View) {
        profileLayoutManager = LinearLayoutManager(context)
        // set name and photo in header
        view.findViewById<TextView>(R.id.profileImageHeader).text = currentpatient.name
        view.findViewById<TextView>(R.id.profileImageNickname).text = currentpatient.nickname
        // A patient without a photo shows none.
        view.findViewById<ImageView>(R.id.profileScreenImageButton).setImageBitmap(currentpatient.getPhoto(
            requireContext(), true))
    }
}
