/*
 * Shows the find-care search screen: a search bar above one RecyclerView whose
 * UniversalSuggestionAdapter holds the suggestion, tab, filter and result rows. Typed text is
 * delayed by SearchQueryListener and comes back through searchView, which validates it before the
 * activity-scoped SearchViewModel runs the search. The view model's LiveData then reaches the
 * observers registered in onViewCreated, which rebuild or extend the adapter's rows. The list,
 * filter and tab-selection observers act only while the shared selectedPosition is 0 or less, and
 * selectedPositionHandling resets that position after text changes. The companion keeps the view
 * model statically so openBottom can apply or route filter buttons from any view.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.adapters.UniversalFeatureAdapter
import com.qualetra.onechartpatient.global.adapters.UniversalSuggestionAdapter
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.global.utils.Util
import com.qualetra.onechartpatient.global.utils.Validation
import com.qualetra.onechartpatient.scenes.findcare.adapter.FindImmediateCareAdapter
import com.qualetra.onechartpatient.scenes.findcare.helper.DistanceHelper
import com.qualetra.onechartpatient.scenes.findcare.models.FilterButton
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType
import com.qualetra.onechartpatient.scenes.findcare.viewModels.BottomSheetViewModel
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel.Companion.doctorDetails
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel.Companion.doctorFilter
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel.Companion.flagAppend
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel.Companion.locationDetails
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel.Companion.locationFilter
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel.Companion.queryString
import com.qualetra.onechartpatient.scenes.findcare.viewModels.SearchViewModel.Companion.selectedPosition

class FindCareFragment : DefaultFragment() {
    /*****************************************************************************************************************/
    private lateinit var searchLayoutManager: RecyclerView.LayoutManager
    private lateinit var universalSearchAdapter: UniversalSuggestionAdapter
    private lateinit var filterListValues: List<FindCareRow>
    /**
     * Counts the text changes left before selectedPosition is reset: onViewCreated sets it to 1
     * when a position is kept, then selectedPositionHandling resets the position on the second
     * change and stops at -1.
     */
    private var countToRefreshData = 0
    private lateinit var searchViewModel: SearchViewModel
    private lateinit var bottomViewModel: BottomSheetViewModel
    private lateinit var findCareView: View
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment; SearchQueryListener schedules the delayed searches on it.
     */
    internal var handler: Handler = Handler()
    /**
     * Holds the last scheduled search so the next text change can cancel it with removeCallbacks;
     * starting as EmptyRunnable makes the first cancel a no-op.
     */
    internal var runnable: Runnable = EmptyRunnable

    /*****************************************************************************************************************/
    //FOR FIND IMMEDIATE CARE
    private lateinit var universalFeatureAdapter: UniversalFeatureAdapter
    private lateinit var findcareLayoutManager: RecyclerView.LayoutManager
    private lateinit var findImmediateCareLayoutManager: RecyclerView.LayoutManager
    private lateinit var findImmediateCareAdapter: FindImmediateCareAdapter
    /*****************************************************************************************************************/

    companion object {
        /**
         * Static copy of the activity-scoped view model, set in onViewCreated; until then the safe
         * call skips openBottom's filter update.
         */
        private var searchViewModelClass: SearchViewModel? = null
        /**
         * Set in onViewCreated and cleared in onDestroyView, so the companion holds no view after
         * it is destroyed.
         */
        private var searchBar: SearchView? = null

        /**
         * A button of type Gender or PhysicianType is applied straight to the view model's filter;
         * any other type navigates the view's fragment to the bottom sheet, with the button under
         * "list" and the flag under "flag". findFragment throws if the view does not belong to a
         * fragment.
         */
        fun openBottom(view: View, list: FilterButton, flag: Boolean) {
            val invokeBottomSheet =
                list.type == "Gender" || list.type == "PhysicianType"
            if (invokeBottomSheet)
                searchViewModelClass?.updateFilter(list)
            else if (!invokeBottomSheet)
                view.findFragment<Fragment>().findNavController()
                    .navigate(
                        R.id.bottomSheet,
                        bundleOf(Pair("list", list), Pair("flag", flag))
                    )
        }
    }

    /**
     * Clears the toolbar title and hides the back button before inflating the layout, whose root
     * is kept in findCareView.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setToolbarTitle("")
        setBackButton(false)
        findCareView = inflater.inflate(R.layout.fragment_findcare, container, false)
        return findCareView
    }

    /**
     * The cast requires the host to be an AppCompatActivity, or it throws. selectedPosition is
     * reset on every attach, so a new instance starts with the gated observers active.
     */
    override fun onAttach(context: Context) {
        DistanceHelper.initialiseMembers(context, activity as AppCompatActivity)
        selectedPosition = 0
        super.onAttach(context)
    }

    /**
     * Asks DistanceHelper for the current location on every resume, before the superclass call.
     */
    override fun onResume() {
        DistanceHelper.getCurrentLocationLatLng()
        super.onResume()
    }

    //FOR FIND IMMEDIATE CARE
    private fun configureFindImmediateCareBottomSheet(responseView: View) {
        findImmediateCareAdapter = FindImmediateCareAdapter(requireContext())
        findImmediateCareLayoutManager = LinearLayoutManager(context)
        val bottomSheetSearchRecyclerView =
            responseView.findViewById<RecyclerView>(R.id.find_immediate_care_bottom_sheet).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)
                // use a linear layout manager
                layoutManager = findImmediateCareLayoutManager
                adapter = findImmediateCareAdapter
            }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fetching object of class
        searchViewModel = ViewModelProvider(requireActivity()).get(SearchViewModel::class.java)

        // Fetching object of the bottom sheet
        bottomViewModel = ViewModelProvider(requireActivity()).get(BottomSheetViewModel::class.java)

        // Published statically so openBottom can reach the view model; context and activity are
        // handed to SearchViewModel's companion as well.
        searchViewModelClass = searchViewModel
        SearchViewModel.context = context
        SearchViewModel.activity = activity


        // Must run before the observers and the initial fill below, since they all use
        // universalSearchAdapter, which is lateinit and throws if read before it is set.
        configureRecyclerView()
        configureSearchView(view)
        configureSearchClose(view)
        searchBar = view.findViewById<SearchView>(R.id.searchBar)
        configureListViewModel()
        configureSuggestionViewModel()
        configureTabTitleViewModel()
        configureTabSelectionViewModel()
        configureFilterViewModel()
        configureBottomDetach()


        // A position of 0 or less fills the list with the initial rows for the current
        // queryString. Otherwise the search bar loses focus and countToRefreshData becomes 1, so
        // the kept position survives the next text change and is reset on the one after.
        if (selectedPosition <= 0) {
            universalSearchAdapter.updateAll(
                searchViewModel.initialFindCare(),
                queryString
            )
        } else {
            view.findViewById<SearchView>(R.id.searchBar).clearFocus()
            countToRefreshData = 1
        }
    }

    private fun configureRecyclerView() {
        // Seeded with the view model's current query string; every swapAdapter call below reuses
        // this same instance.
        universalSearchAdapter = UniversalSuggestionAdapter(
            requireContext(),
            searchViewModel.getQueryString()
        )
        searchLayoutManager = LinearLayoutManager(context)
        val searchRecyclerView = requireView().findViewById<RecyclerView>(R.id.searchRecyclerView).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // use a linear layout manager
            layoutManager = searchLayoutManager
            adapter = universalSearchAdapter
        }
    }

    private fun configureSearchView(view: View) {
        // setIconified(false) opens the search field at once; text changes go to
        // SearchQueryListener, which delays the search.
        view.findViewById<SearchView>(R.id.searchBar).setIconified(false)
        //Text Listener of Search Bar
        view.findViewById<SearchView>(R.id.searchBar)
            .setOnQueryTextListener(SearchQueryListener(this))
    }

    private fun configureSearchClose(view: View) {
        view.findViewById<SearchView>(R.id.searchBar).setOnCloseListener(
            object : SearchView.OnCloseListener {
                // Hides the keyboard, resets the view model's state and moves to the find-doctor
                // screen; returning true tells SearchView the close was handled, so it does not
                // clear and collapse itself.
                override fun onClose(): Boolean {
                    hideKeyboard(this@FindCareFragment)
                    searchViewModel.refreshState()
                    findNavController().navigate(R.id.action_findcareFragment_to_finddoctorFragment)
                    return true
                }
            }
        )
    }


    /**
     * New suggestions replace the old ones at the top of the list.
     */
    private fun configureSuggestionViewModel() {
        // Not gated by selectedPosition. Example: rows [HEADER, SUGGESTION a, TAB_CARD, result r]
        // and suggestions [HEADER, SUGGESTION b] give [HEADER, SUGGESTION b, TAB_CARD, r], so tab,
        // filter and result rows keep their order.
        searchViewModel.suggestionFindCare.observe(viewLifecycleOwner, Observer { suggestions ->
            universalSearchAdapter.updateAll(suggestions + UniversalSuggestionAdapter.rows.filter {
                it.type != FindCareRowType.HEADER && it.type != FindCareRowType.SUGGESTION
            }, queryString)
        })
    }

    /**
     * The counts come with the facets, which may arrive after the rows: the tabs are rebuilt with
     * them.
     */
    private fun configureTabTitleViewModel() {
        // Ignores the emitted title and takes the first row of initialFindCare() as the new tab
        // row, so that list must be non-empty or [0] throws. Each TAB_CARD row is replaced by it,
        // e.g. [HEADER, TAB_CARD old, r1] becomes [HEADER, tabs, r1].
        val retitle = Observer<String> {
            val tabs = searchViewModel.initialFindCare()[0]
            universalSearchAdapter.updateAll(UniversalSuggestionAdapter.rows.map {
                if (it.type == FindCareRowType.TAB_CARD) tabs else it
            }, queryString)
        }
        // One observer serves both titles, so a change in either rebuilds the tab row.
        searchViewModel.findCareDoctorListTitle.observe(viewLifecycleOwner, retitle)
        searchViewModel.findCareLocationListTitle.observe(viewLifecycleOwner, retitle)
    }

    private fun configureTabSelectionViewModel() {
        searchViewModel.flagTabSelection.observe(viewLifecycleOwner, object : Observer<Boolean> {
            // Acts only while selectedPosition is 0 or less: true shows the doctor details and
            // filter, false the location ones, and null changes nothing.
            override fun onChanged(tabSelection: Boolean?) {
                if (selectedPosition <= 0) {
                    if (tabSelection == true)
                        universalSearchAdapter.updateTabSelection(
                            tabSelection,
                            doctorDetails,
                            doctorFilter
                        )
                    else if (tabSelection == false)
                        universalSearchAdapter.updateTabSelection(
                            tabSelection,
                            locationDetails,
                            locationFilter
                        )
                }
            }
        })
    }

    private fun configureFilterViewModel() {
        searchViewModel.filterViewModel.observe(viewLifecycleOwner, object : Observer<List<FindCareRow>> {
            override fun onChanged(filterList: List<FindCareRow>) {
                filterListValues = filterList
                if (selectedPosition <= 0) {
                    // Old row views are recycled through the layout manager before the adapter
                    // gets the new filtered rows.
                    requireView().findViewById<RecyclerView>(R.id.searchRecyclerView).swapAdapter(universalSearchAdapter, true)
                    universalSearchAdapter.updateFilter(filterList)
                }
            }
        })
    }

    private fun configureListViewModel() {
        searchViewModel.findCareList.observe(viewLifecycleOwner, object : Observer<List<FindCareRow>> {
            override fun onChanged(responseDoctorList: List<FindCareRow>) {
                // Rows are rebuilt only while selectedPosition is 0 or less; otherwise only the
                // load-more scroll listener is installed.
                if (selectedPosition <= 0) {
                    val responseList =
                        searchViewModel.updateList(responseDoctorList)
                    // When flagAppend is false, old row views are recycled and the load-more
                    // scroll listener is attached before the new rows are set.
                    if (!flagAppend) {
                        requireView().findViewById<RecyclerView>(R.id.searchRecyclerView)
                            .swapAdapter(universalSearchAdapter, true)
                        seeMoreResults()
                    }
                    //For Updating List
                    val searchList = mutableListOf<FindCareRow>()
                    // Tab cards from the response are dropped because the initial rows supply the
                    // tab row; e.g. if initialFindCare() returned [TAB_CARD, ERROR_HANDLING] and
                    // the response was [TAB_CARD, r1, r2], the adapter gets [TAB_CARD, r1, r2].
                    responseList.forEach {
                        if (it.type != FindCareRowType.TAB_CARD)
                            searchList.add(it)
                    }
                    // The initial rows' error row is left out, so only a response without results
                    // shows the no-results row.
                    val finalList = searchViewModel.initialFindCare()
                        .filter { it.type != FindCareRowType.ERROR_HANDLING }.plus(searchList)
                    universalSearchAdapter.updateListRow(finalList, queryString)
                    // The loading state is hidden only after the rows are in the adapter.
                    searchViewModel.hideLoading()
                } else seeMoreResults()
            }
        })
    }


    private fun configureBottomDetach() {
        // A bottom-sheet result clears the search bar's focus, and its filter is applied only when
        // it has a title; a null title changes nothing.
        bottomViewModel.bottomEvent.observe(viewLifecycleOwner, object : Observer<FilterButton> {
            override fun onChanged(filterService: FilterButton) {
                requireView().findViewById<SearchView>(R.id.searchBar).clearFocus()
                filterService.title?.let {
                    searchViewModel.updateFilter(filterService)
                }
            }
        })
    }


    /**
     * Runs the search for text from the delayed runnable or a submit. Checks run in order: the raw
     * query must pass validationAlphaNumeric, its length without leading and trailing whitespace
     * must be at most 100 (101 shows validation100), then searchValidation gets the trimmed text.
     * The list is reset to the initial rows only when that returns true; failing either of the
     * first two checks shows a message instead.
     */
    internal fun searchView(query: String) {
        if (Validation.validationAlphaNumeric(query)) {
            if (TextUtils.getTrimmedLength(query) <= 100) {
                if (searchViewModel.searchValidation(query.trim()))
                    universalSearchAdapter.updateAll(
                        searchViewModel.initialFindCare(),
                        queryString
                    )
            } else {
                Util.showMessage(context, context?.getString(R.string.validation100))
            }
        } else {
            Util.showMessage(context, context?.getString(R.string.validationspecial))
        }
    }

    /**
     * Method to auto scroll to see more result
     * */
    private fun seeMoreResults() {
        // The cast needs the LinearLayoutManager set in configureRecyclerView; any other layout
        // manager would throw here.
        val linearLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.searchRecyclerView).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.searchRecyclerView).addOnScrollListener(
            object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // This is the total item count, not the visible one. With 20 rows and row 19
                    // last on screen, loadMoreResult(20, 19) decides whether to load, and true
                    // appends a VIEW_LOAD row.
                    val visibleItemCount = linearLayoutManager.itemCount
                    val pastVisibleItems = linearLayoutManager.findLastVisibleItemPosition()
                    if (searchViewModel.loadMoreResult(
                            visibleItemCount,
                            pastVisibleItems
                        )
                    ) {
                        //Call Card of Loading State
                        universalSearchAdapter.updateRow(loadMoreRow())
                    }
                }
            })
    }

    /**
     * Builds a new loading row on each call from its type alone.
     */
    private fun loadMoreRow(): FindCareRow = FindCareRow(FindCareRowType.VIEW_LOAD)

    override fun onDestroyView() {
        searchBar = null
        super.onDestroyView()
    }

    /**
     * The view models belong to the activity and outlive this fragment, so their state and the
     * stored location are reset when the fragment is destroyed.
     */
    override fun onDestroy() {
        searchViewModel.refreshState()
        bottomViewModel.reset()
        DistanceHelper.resetCurrentLatLng()
        super.onDestroy()
    }

    /**
     * Called on every text change. With selectedPosition above 0 and the counter at 1, the first
     * call lowers the counter to 0, and the second sets selectedPosition to 0 and lowers the
     * counter to -1. Later calls do nothing until onViewCreated sets the counter again.
     */
    internal fun selectedPositionHandling() {
        if (selectedPosition > 0)
            if (countToRefreshData >= 0) {
                if (countToRefreshData == 0)
                    selectedPosition = 0
                countToRefreshData--
            }
    }

    /**
     * Opens the filter bottom sheet through the navigation controller found from the given view.
     */
    fun setupFindCareFilterBottomSheetButton(view: View) {
        view.findNavController().navigate(R.id.find_card_filter_bottomSheet)
    }
}
