/*
 * Guest user screen. onCreateView shows the toolbar titled "Guest User" with no back button and
 * inflates the layout. onViewCreated wraps each feature row from GuestUserViewModel.buildAllRows
 * in a CALL_TO_ACTION_ICON_HEADER row, hands the rows to a new GuestAdapter and attaches it to a
 * vertical list. The rows are built once each time the view is created and are not observed or
 * refreshed afterward.
 */
package com.qualetra.onechartpatient.scenes.guest.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalCTAandLabelRowType
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalGuestCTAandLabelRows
import com.qualetra.onechartpatient.scenes.guest.adapters.GuestAdapter
import com.qualetra.onechartpatient.scenes.guest.viewModel.GuestUserViewModel

class GuestAccessFragment: DefaultFragment() {

    private lateinit var guestLayoutManager: RecyclerView.LayoutManager;
    private lateinit var guestAdapter: GuestAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Runs on every view creation, so the toolbar is reset whenever the screen is shown again
        // from the back stack.
        toggleToolbarVisibility(View.VISIBLE);
        setToolbarTitle("Guest User")
        setBackButton(false)

        return inflater.inflate(R.layout.fragment_guest_access, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        guestAdapter = GuestAdapter();
        val universalGuestCTAandLabelRowsList: MutableList<UniversalGuestCTAandLabelRows> = mutableListOf<UniversalGuestCTAandLabelRows>();
        // Keeps the order from buildAllRows, which is sorted by header title. For example,
        // features "Visits" and "Bills" give two cards: Bills, then Visits.
        for(guestFeatureRow in GuestUserViewModel.buildAllRows()) {
            // The only type GuestAdapter binds, so any other type here would render a blank card.
            universalGuestCTAandLabelRowsList.add(
                UniversalGuestCTAandLabelRows(
                    UniversalCTAandLabelRowType.CALL_TO_ACTION_ICON_HEADER,
                    guestFeatureRow
                )
            )
        }

        // The data is set before the adapter is attached; the RecyclerView reads the item count
        // when it is attached.
        guestAdapter.updateData(universalGuestCTAandLabelRowsList);
        guestLayoutManager = LinearLayoutManager(context);
        // this.view is the same view passed to onViewCreated; the !! throws if it were null.
        val recyclerView: RecyclerView = this.view!!.findViewById(R.id.guest_access_recyclerView);
        // Tells the RecyclerView that adapter changes do not alter its own size, so a data change
        // skips a full relayout.
        recyclerView.setHasFixedSize(true);
        recyclerView.layoutManager = guestLayoutManager;
        recyclerView.adapter = guestAdapter;
    }
}
