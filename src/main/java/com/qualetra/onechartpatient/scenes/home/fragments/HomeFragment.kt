/*
 * Home dashboard: a horizontal row of feature actions above a health feed. onCreateView inflates
 * the layout and wires an empty adapter to the horizontal list. onResume re-registers an observer
 * on the shared dataViewModel.currentPatient, then calls update. Each emission builds a new feed
 * view and fills or hides the action row from HomeViewModel.buildAllRows. It then binds the feed
 * to the patient and swaps it into the dashboard frame. A missing feed or patient logs the user
 * out.
 */
package com.qualetra.onechartpatient.scenes.home.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.adapters.UniversalFeatureAdapter
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.global.models.SendTo
import com.qualetra.onechartpatient.global.models.UniversalFeatureRow
import com.qualetra.onechartpatient.scenes.home.viewModel.HomeViewModel
import epic.mychart.android.library.api.shared.IWPPerson
import epic.mychart.android.library.api.springboard.WPAPIHomepage

class HomeFragment: DefaultFragment() {

    private lateinit var homeLayoutManager: RecyclerView.LayoutManager;
    private lateinit var  universalFeatureAdapter : UniversalFeatureAdapter;
    /**
     * Kept so the observer, which runs after onCreateView, can find child views; reading it
     * earlier throws.
     */
    private lateinit var homeFragmentLayoutView: View;

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        toggleToolbarVisibility(View.VISIBLE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        homeFragmentLayoutView = inflater.inflate(R.layout.fragment_home, container, false);

        universalFeatureAdapter = UniversalFeatureAdapter();
        // Horizontal and not reversed, so the first row is at the start edge.
        homeLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);

        val homeRecyclerView: RecyclerView = homeFragmentLayoutView.findViewById(R.id.home_action_item_recyclerView);
        // applying a layoutManager to our recyclerView
        homeRecyclerView.setHasFixedSize(true);
        homeRecyclerView.layoutManager = homeLayoutManager;
        homeRecyclerView.adapter = universalFeatureAdapter;

        setToolbarTitle("");

        hideKeyboard(requireActivity());
        return homeFragmentLayoutView;
    }

    override fun onResume() {
        super.onResume();

        // Registered on every resume with the view lifecycle; the previous observer is removed
        // first so only one runs per update.
        dataViewModel.currentPatient.removeObservers(viewLifecycleOwner)
        dataViewModel.currentPatient.observe(viewLifecycleOwner) { courtesyPatient: IWPPerson? ->
            val myFeedView: View? = WPAPIHomepage.makeHealthFeed(context, this);
            // A null feed or a null patient sends the user to the logout branch.
            if (myFeedView != null && courtesyPatient != null){
                val featureHomeFeatureRowEmptyList: List<UniversalFeatureRow> = HomeViewModel.buildAllRows();
                // An empty list hides the action row; GONE also frees its space, so the feed moves
                // up.
                if (featureHomeFeatureRowEmptyList.isEmpty()){
                    val dashBoardHomeRecyclerView: RecyclerView =
                        homeFragmentLayoutView.findViewById(R.id.home_action_item_recyclerView);
                    dashBoardHomeRecyclerView.visibility = View.GONE;
                } else {
                    val dashBoardHomeRecyclerView: RecyclerView =
                        homeFragmentLayoutView.findViewById(R.id.home_action_item_recyclerView);
                    dashBoardHomeRecyclerView.visibility = View.VISIBLE;
                    // The adapter is updated only when there are rows; an empty result leaves its
                    // old contents hidden.
                    universalFeatureAdapter.update(featureHomeFeatureRowEmptyList);
                }
                // Set the health feed context first.

                WPAPIHomepage.setHealthFeedContext(myFeedView, courtesyPatient);


                // Then place the feed in the dashboard layout.

                val dashBoardHomeLinkLayout: FrameLayout =
                    homeFragmentLayoutView.findViewById(R.id.new_home_dashboard_layout);
                // Clearing first keeps exactly one feed in the frame; otherwise each emission
                // would stack another feed view.
                dashBoardHomeLinkLayout.removeAllViews();
                dashBoardHomeLinkLayout.addView(myFeedView);
            } else{
                // Without a feed or a patient, log the user out
                SendTo.logOut(homeFragmentLayoutView);
            }
        }

        // Runs after the observer is in place, so the refreshed patient reaches this screen.
        dataViewModel.update();
    }
}
