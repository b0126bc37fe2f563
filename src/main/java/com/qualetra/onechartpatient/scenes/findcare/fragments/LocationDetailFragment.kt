/*
 * Shows detail cards for one location, identified by the integer argument "locationNid", in a
 * RecyclerView. The data comes from an activity-scoped LocationDetailViewModel. The fragment asks
 * for a refresh on every resume, keeps the progress bar visible until a non-null card list
 * arrives, and clears the shared value when its view is destroyed.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.scenes.findcare.adapters.DetailAdapter
import com.qualetra.onechartpatient.scenes.findcare.viewModels.LocationDetailViewModel

class LocationDetailFragment : DefaultFragment() {
    private lateinit var doctorDetailLayoutManager: RecyclerView.LayoutManager
    private lateinit var detailAdapter: DetailAdapter
    private var locationNid = 0
    private lateinit var locationDetailViewModel: LocationDetailViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setToolbarTitle("")
        setBackButton(false)
        return inflater.inflate(
            R.layout.find_care_fragment_doctor_detail,
            container,
            false
        )
    }

    /**
     * This runs on every resume, so returning to the screen shows the spinner again and reloads.
     * The view model is already set because onViewCreated comes first.
     */
    override fun onResume() {
        super.onResume()
        showProgress(true)
        locationDetailViewModel.update(requireActivity(), locationNid)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // A missing key gives 0 from getInt, while a fragment with no arguments at all throws
        // here.
        locationNid = arguments?.getInt("locationNid")!!
        configureDataViewModel()
        configureDetailRecyclerView()

    }

    private fun configureDataViewModel() {
        locationDetailViewModel = ViewModelProvider(activity!!).get(LocationDetailViewModel::class.java)
        // The observer uses detailAdapter before it is created below. That works because LiveData
        // delivers only once the view lifecycle is started, after onViewCreated returns.
        locationDetailViewModel.dataCards.observe(
            viewLifecycleOwner,
            Observer {
                // Old views are recycled even for a null value, so the list empties while waiting.
                requireView().findViewById<RecyclerView>(R.id.doctorDetailRecyclerView)
                    .swapAdapter(detailAdapter, true)
                // A null value leaves the progress bar showing, which is the waiting state that
                // onDestroyView sets up.
                if(it != null) {
                    showProgress(false)
                    detailAdapter.update(it)
                }
            }
        )
    }

    private fun configureDetailRecyclerView() {
        detailAdapter = DetailAdapter()
        doctorDetailLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.doctorDetailRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = doctorDetailLayoutManager
            adapter = detailAdapter
        }
    }

    private fun showProgress(status: Boolean) {
        if(status) {
            requireView().findViewById<ProgressBar>(R.id.globalProgressBar).visibility = View.VISIBLE
        } else if(!status) {
            requireView().findViewById<ProgressBar>(R.id.globalProgressBar).visibility = View.GONE
        }
    }

    /**
     * The view model outlives this view because it is scoped to the activity. Resetting dataCards
     * to null stops the next view from showing this location's cards before its own update
     * arrives.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        locationDetailViewModel.dataCards.value = null
    }
}
