/*
 * Shows a pull-to-refresh list of cards that come from an activity-scoped FindDoctorViewModel.
 * onViewCreated first sets up the swipe control, then subscribes to dataCards, and only then
 * builds the adapter. This order works because LiveData delivers values only once the view
 * lifecycle has started, and by then the adapter exists. Each delivered value reattaches the same
 * adapter and passes it the new cards. A reload is requested on every resume and on every pull.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.adapters.UniversalFeatureAdapter
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.scenes.findcare.viewModels.FindDoctorViewModel

class  ViewAllProvidersFragment: DefaultFragment() {
   /**
    * It is obtained with the activity as owner, so the same instance outlives this fragment's
    * view.
    */
   private lateinit var findDoctorViewModel: FindDoctorViewModel
    private lateinit var universalFeatureAdapter: UniversalFeatureAdapter
    private lateinit var viewAllProviderLayoutManager: RecyclerView.LayoutManager


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setToolbarTitle("")
        setBackButton(false)
        return inflater.inflate(R.layout.find_care_fragment_view_all_provider, container, false)
    }

    override fun onResume() {
        super.onResume();
        // onViewCreated has already run by this point, so the lateinit view model is set.
        findDoctorViewModel.updateViewAllProvider()
    }

    /**
     * Configures various tool control UI componenets on this fragment
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        configurePullToRefresh(context)
        configureDataViewModel()
        configureViwAllRecyclerView()
    }


    private fun configurePullToRefresh(context: Context) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.viewAllProviderPullToRefresh).setProgressBackgroundColorSchemeColor(Color.WHITE)
        requireView().findViewById<SwipeRefreshLayout>(R.id.viewAllProviderPullToRefresh).setColorSchemeColors(context.getColor(R.color.nmed_red))
        requireView().findViewById<SwipeRefreshLayout>(R.id.viewAllProviderPullToRefresh).setOnRefreshListener {
            findDoctorViewModel.updateViewAllProvider()
            // The spinner is cleared as soon as the request is made, without waiting for the data
            // to arrive.
            requireView().findViewById<SwipeRefreshLayout>(R.id.viewAllProviderPullToRefresh).isRefreshing = false
        }

    }


    private  fun configureDataViewModel(){
        // activity!! throws if the fragment is not attached to an activity.
        findDoctorViewModel = ViewModelProvider(activity!!).get(FindDoctorViewModel::class.java)
        findDoctorViewModel.dataCards.observe(viewLifecycleOwner, Observer { viewData ->
            requireView().findViewById<RecyclerView>(R.id.viewAllProviderRecyclerView).swapAdapter(universalFeatureAdapter, true)
            universalFeatureAdapter.update(viewData)
        })
    }

    private fun configureViwAllRecyclerView() {
        universalFeatureAdapter = UniversalFeatureAdapter()
        viewAllProviderLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.viewAllProviderRecyclerView).apply {

            // This tells the RecyclerView that changes to its content never change its own size.
            setHasFixedSize(true)
            layoutManager = viewAllProviderLayoutManager
            adapter = universalFeatureAdapter
        }
    }
}
