/*
 * Shows the details of one doctor, passed in navigation arguments, as a list of rows produced by
 * an activity-scoped DoctorDetailViewModel. onViewCreated reads the doctor, starts observing the
 * view model's dataCards and then creates the adapter. Each onResume asks the view model to update
 * for that doctor, and every list it emits is handed to the adapter. The observer is registered
 * before the adapter exists, which works because LiveData delivers to a viewLifecycleOwner only
 * once that owner is started, after onViewCreated returns.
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
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorSearchResponse
import com.qualetra.onechartpatient.scenes.findcare.adapters.DetailAdapter
import com.qualetra.onechartpatient.scenes.findcare.helper.DistanceHelper
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow
import com.qualetra.onechartpatient.scenes.findcare.viewModels.DoctorDetailViewModel

class DoctorDetailFragment : DefaultFragment() {

    private lateinit var detailAdapter: DetailAdapter
    private lateinit var doctorDetailLayoutManager: RecyclerView.LayoutManager
    private lateinit var doctorDetailViewModel: DoctorDetailViewModel
    private lateinit var doctorObj: FindADoctorSearchResponse.Doctor

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setToolbarTitle("")
        setBackButton(false)
        return inflater.inflate(R.layout.find_care_fragment_doctor_detail, container, false)
    }

    /**
     * This runs on every return to the screen, so the rows are requested again each time.
     */
    override fun onResume() {
        super.onResume()
        // A latitude of exactly 0.0 is treated as no known location yet and triggers a new lookup.
        if(DistanceHelper.currentLatLng.latitude == 0.0){
            DistanceHelper.getCurrentLocationLatLng()
        }
        val progressDialog = requireView().findViewById<View>(R.id.globalProgressBar) as ProgressBar
        progressDialog.visibility = View.GONE
        doctorDetailViewModel.update(requireActivity(), doctorObj)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val doctorObjWithArgument = DoctorDetailFragmentArgs.fromBundle(arguments!!).doctorObj
        // Throws when the argument or its response is missing, because the fragment has no doctor
        // to show without it.
        doctorObj = doctorObjWithArgument?.response!!
        configureDataViewModel()
        configureDetailRecyclerView()
    }

    private fun configureDataViewModel() {
        // The view model is taken from the activity, so every fragment of that activity that asks
        // for it gets the same instance.
        doctorDetailViewModel = ViewModelProvider(activity!!).get(DoctorDetailViewModel::class.java)
        doctorDetailViewModel.dataCards
            .observe(viewLifecycleOwner, object : Observer<List<FindDoctorDetailRow>> {
                override fun onChanged(findDetailList: List<FindDoctorDetailRow>) {
                    // Old child views are recycled before the new rows are bound.
                    requireView().findViewById<RecyclerView>(R.id.doctorDetailRecyclerView).swapAdapter(detailAdapter, true)
                    detailAdapter.update(findDetailList)
                }
            })
    }

    private fun configureDetailRecyclerView() {
        detailAdapter = DetailAdapter()
        doctorDetailLayoutManager = LinearLayoutManager(context)
        val doctorDetailRecyclerView = requireView().findViewById<RecyclerView>(R.id.doctorDetailRecyclerView)
        // A fixed size tells RecyclerView that changes in the adapter's contents do not change the
        // list's own dimensions.
        doctorDetailRecyclerView.setHasFixedSize(true)
        doctorDetailRecyclerView.layoutManager = doctorDetailLayoutManager
        doctorDetailRecyclerView.adapter = detailAdapter
    }
}
