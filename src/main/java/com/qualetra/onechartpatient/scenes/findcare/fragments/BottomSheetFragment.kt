/*
 * Shows a bottom sheet of filter pills for one FilterButton passed in navigation arguments, and
 * keeps those pills in step with one of two activity-scoped view models chosen by the flag
 * argument. onAttach must obtain the BottomSheetViewModel before onViewCreated builds the adapter,
 * because the adapter receives it. When the flag is true the sheet follows
 * SearchViewModel.filterViewModel, otherwise MapViewModel.locationPills. Either update hides the
 * progress bar and replaces the adapter's pills with those of the entry whose title matches this
 * sheet's filter. Detaching resets the shared BottomSheetViewModel to an empty FilterButton.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.adapters.BottomSheetAdapter
import com.qualetra.onechartpatient.scenes.findcare.models.FilterButton
import com.qualetra.onechartpatient.scenes.findcare.viewModels.BottomSheetViewModel
import com.qualetra.onechartpatient.scenes.findcare.viewModels.MapViewModel
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel

class BottomSheetFragment : BottomSheetDialogFragment() {
    private lateinit var bottomViewModel: BottomSheetViewModel
    private lateinit var searchViewModel: SearchViewModel
    private lateinit var mapViewModel: MapViewModel
    private lateinit var bottomAdapter: BottomSheetAdapter
    /**
     * Defaults to true, the search mode, which matches the argument's own default.
     */
    private var flagViewModel = true
    private var filterButton: FilterButton? = null
    private lateinit var viewAdapter: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.find_care_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewAdapter = view
        // A missing list leaves filterButton null, so no recycler view or adapter is set up below.
        filterButton = BottomSheetFragmentArgs.fromBundle(requireArguments()).list
        flagViewModel = BottomSheetFragmentArgs.fromBundle(requireArguments()).flag
        filterButton?.let { configureRecyclerView(view, it) }
        // The progress bar is hidden at once, and it is hidden again, with the list shown,
        // whenever an observed update arrives.
        progressBar2 = requireView().findViewById(R.id.progressBar1) as ProgressBar
        progressBar2?.visibility = View.GONE
        val dismiss = view.findViewById<TextView>(R.id.dismiss)
        dismiss.setOnClickListener { dismiss() }
        // This runs after the adapter is set up because both observers call
        // bottomAdapter.updateAll.
        configureFilterViewModel(flagViewModel)
    }

    private fun configureRecyclerView(view: View, list: FilterButton) {
        val recyclerView = view.findViewById<View>(R.id.filterList) as RecyclerView
        // The list is stored in the companion so that progressBarHandling can reach it.
        BottomSheetFragment.recyclerView = recyclerView
        // The adapter shares bottomViewModel, which onAttach has already set. The non-null
        // assertion holds because this method is only called from inside filterButton?.let.
        bottomAdapter = filterButton?.let {
            BottomSheetAdapter(
                list.type,
                bottomViewModel,
                it
            )
        }!!

        recyclerView.layoutManager = LinearLayoutManager(context)
        // The initial pills go into a list on the adapter's companion, which is shared by every
        // BottomSheetAdapter instance.
        BottomSheetAdapter.arrayList = list.listPills
        recyclerView.adapter = bottomAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The view model is scoped to the activity, so it is the same instance that any other
        // component gets from this activity.
        bottomViewModel = ViewModelProvider(activity!!).get(BottomSheetViewModel::class.java)
    }

    override fun onDetach() {
        super.onDetach()
        val itemsFilterButton = FilterButton()
        // Publishes an empty FilterButton when the sheet leaves the activity, which clears the
        // shared state.
        bottomViewModel.setData(itemsFilterButton)
    }

    private fun configureFilterViewModel(flagViewModel: Boolean) {
        if (flagViewModel) {
            searchViewModel = ViewModelProvider(activity!!).get(SearchViewModel::class.java)
            configureLocationSearch()
        } else if (!flagViewModel) {
            mapViewModel = ViewModelProvider(activity!!).get(MapViewModel::class.java)
            // This flag is raised only in map mode, and nothing in this class lowers it again.
            MapViewModel.flagFilterBottomSheetOpen = true
            configureNearBYLocation()
        }
    }

    companion object {
        /**
         * Kept in the companion, so only the latest created sheet's views are held here, until
         * its view is destroyed.
         */
        var progressBar2: View? = null
        var recyclerView: RecyclerView? = null
    }

    private fun configureLocationSearch() {
        searchViewModel.filterViewModel.observe(viewLifecycleOwner, Observer { searchList ->
            progressBarHandling()
            if (searchList.isNotEmpty()) {
                // An update whose first section is titled "Clear" leaves the pills unchanged.
                if (searchList[0].headerTitle != "Clear") {
                    // Refresh pills only for the filter this sheet was opened with
                    val list = searchList[0].filterButtons?.filter {
                        it.title.equals(filterButton?.title)
                    }
                    if (!list.isNullOrEmpty()) {
                        list?.get(0)?.listPills?.let { bottomAdapter.updateAll(it) }
                    }
                }
            }
        })
    }

    private fun configureNearBYLocation() {
        mapViewModel.locationPills.observe(
            viewLifecycleOwner,
            object : Observer<List<FilterButton>> {
                override fun onChanged(findCareList: List<FilterButton>) {
                    progressBarHandling()
                    // Entries are matched by title. For example, a sheet opened for "Distance"
                    // takes the pills of the first entry also titled "Distance", and no match
                    // leaves the adapter as it is.
                    if (findCareList.isNotEmpty()) {
                        val filterList = findCareList.filter {
                            it.title.equals(filterButton?.title)
                        }
                        if (filterList.isNotEmpty()) {
                            filterList[0].listPills?.let { bottomAdapter.updateAll(it) }
                        }
                    }
                }
            })
    }

    private fun progressBarHandling() {
        progressBar2?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE
        // Swapping the adapter for itself with removeAndRecycleExistingViews set to true recycles
        // all current rows, so every row is bound again from the adapter's data.
        recyclerView?.swapAdapter(recyclerView?.adapter, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the static view references so that the destroyed view hierarchy is not kept
        // reachable from the companion.
        progressBar2 = null
        recyclerView = null
    }
}
