/*
 * Shows the find-doctor screen: a RecyclerView of rows built by FindDoctorViewModel.buildAllRows,
 * plus a search bar, a map button and a view-all button that navigate elsewhere. The row list is
 * rebuilt from scratch in three situations: on setup, whenever the current patient changes, and on
 * pull-to-refresh. The immediate-care bottom sheet has its own adapter and is built fresh on each
 * call to setupFindCareBottomSheetButton. configureDataViewModel must run before the patient
 * observer or the refresh listener fires, because both use the lateinit universalFeatureAdapter it
 * creates.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.adapters.UniversalFeatureAdapter
import com.qualetra.onechartpatient.global.extensions.getFindNavController
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.global.models.FirebaseRemote
import com.qualetra.onechartpatient.scenes.findcare.adapter.FindImmediateCareAdapter
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalCTAandLabelRowType
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalCTAandLabelRows
import com.qualetra.onechartpatient.scenes.findcare.viewModels.FindDoctorViewModel
import epic.mychart.android.library.api.shared.IWPPerson

class FindDoctorFragment : DefaultFragment() {
    private lateinit var findImmediateCareLayoutManager: RecyclerView.LayoutManager
    private lateinit var findImmediateCareAdapter: FindImmediateCareAdapter
    private lateinit var universalFeatureAdapter: UniversalFeatureAdapter
    private lateinit var finddoctorLayoutManager: RecyclerView.LayoutManager
    private lateinit var findDoctorViewModel: FindDoctorViewModel


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // An empty title and no back button are set for this screen before its view exists.
        setToolbarTitle("")
        setBackButton(false)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.find_care_fragment_finddoctor,
            container,
            false
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // This changes the window of the whole activity, so the pan behaviour stays in effect
        // after leaving this screen.
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        configurePullToRefresh(requireContext())
        configureDataViewModel()
        // The patient value itself is ignored; any change only triggers a full rebuild of the
        // rows.
        dataViewModel.currentPatient.observe(
            viewLifecycleOwner,
            Observer<IWPPerson?> {
                // The view is checked before updating so that the adapter is not touched after the
                // view is gone.
                if (this@FindDoctorFragment.view != null) {
                    universalFeatureAdapter.update(FindDoctorViewModel.buildAllRows())
                }
            }
        )
        requireView().findViewById<RelativeLayout>(R.id.searchBar).setOnClickListener {
            findNavController().navigate(R.id.action_finddoctorFragment_to_findcareFragment)
        }
        // The view model is scoped to the activity, so other fragments in the same activity get
        // this same instance.
        findDoctorViewModel = ViewModelProvider(requireActivity()).get(FindDoctorViewModel::class.java)
        requireView().findViewById<TextView>(R.id.findDoctorMapBtn).setOnClickListener {
            findDoctorViewModel.navigateToMap(it)
        }
        requireView().findViewById<TextView>(R.id.finddcoctorViewAllBtn).setOnClickListener {
            // If getFindNavController returns null, the tap does nothing.
            getFindNavController(view)?.navigate(R.id.viewall_providerfragment)
        }
    }

    private fun configurePullToRefresh(context: Context) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.findDoctoPullToRefresh)
            .setProgressBackgroundColorSchemeColor(
                Color.WHITE
            )
        requireView().findViewById<SwipeRefreshLayout>(R.id.findDoctoPullToRefresh)
            .setColorSchemeColors(
                context.getColor(
                    R.color.nmed_red
                )
            )
        // The rebuild is synchronous, so the spinner is cleared straight after the update rather
        // than waiting on a callback.
        requireView().findViewById<SwipeRefreshLayout>(R.id.findDoctoPullToRefresh)
            .setOnRefreshListener {
                universalFeatureAdapter.update(FindDoctorViewModel.buildAllRows())

                requireView().findViewById<SwipeRefreshLayout>(R.id.findDoctoPullToRefresh)
                    .isRefreshing = false
            }
    }

    /**
     * Despite its name, this sets up the row adapter and the list; it fills the adapter before
     * attaching it, so the first layout already has rows.
     */
    private fun configureDataViewModel() {
        universalFeatureAdapter = UniversalFeatureAdapter()
        val doctorList = FindDoctorViewModel.buildAllRows()
        universalFeatureAdapter.update(doctorList)
        finddoctorLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.finddoctorRecyclerView).apply {
            // Fixed size is declared because the list's bounds come from the layout, not from the
            // item count.
            setHasFixedSize(true)
            layoutManager = finddoctorLayoutManager
            adapter = universalFeatureAdapter
        }
    }

    /**
     * This binds to the inflated sheet view, not the fragment view, so the RecyclerView is looked
     * up in the dialog's layout.
     */
    private fun configureFindImmediateCareBottomSheet(view: View) {
        findImmediateCareAdapter = FindImmediateCareAdapter(requireContext())
        findImmediateCareLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.find_immediate_care_bottom_sheet).apply {
            setHasFixedSize(true)
            layoutManager = findImmediateCareLayoutManager
            adapter = findImmediateCareAdapter
        }
    }

    /**
     * Each call creates a new dialog and a new adapter; nothing is cached between calls.
     */
    fun setupFindCareBottomSheetButton() {
        val dialog = BottomSheetDialog(requireContext())
        val modalBottomSheetView = layoutInflater.inflate(
            R.layout.findcare_bottomsheet_layout,
            null
        )
        configureFindImmediateCareBottomSheet(modalBottomSheetView)
        val immediateCareRows = mutableListOf<UniversalCTAandLabelRows>()
        // The hours row is added only when the remote hours text is non-empty, and it always comes
        // first.
        if (FirebaseRemote.fetchImmediateCareHours().isNotEmpty()) {
            val hoursOfOperationRow = UniversalCTAandLabelRows(
                UniversalCTAandLabelRowType.HOURS,
                null,
                FirebaseRemote.fetchImmediateCareHours()
            )
            immediateCareRows.add(hoursOfOperationRow)
        }
        // The buttons are shown in reverse order: if buildImmediateBottomSheetRows gives [A, B,
        // C], the rows become [HOURS, C, B, A], or [C, B, A] when there are no hours.
        val buttons = FindDoctorViewModel.buildImmediateBottomSheetRows().asReversed()
        buttons.forEach {
            val row = UniversalCTAandLabelRows(
                UniversalCTAandLabelRowType.CALL_TO_ACTION_ICON_HEADER,
                it,
                null
            )
            immediateCareRows.add(row)
        }
        findImmediateCareAdapter.updateData(
            immediateCareRows,
            requireContext()
        )
        dialog.setContentView(modalBottomSheetView)
        dialog.show()
    }
}
