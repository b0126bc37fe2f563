/*
 * A view model for a find-care search screen: it runs doctor and location searches, facet (filter
 * pill) requests and specialty suggestions, and publishes the resulting row lists through
 * LiveData. Most search state lives in the companion object and is shared by every instance: the
 * query, the selected tab, page counters, accumulated results, pill rows and filter parameters. A
 * search starts in searchValidation, which resets both tabs and fetches the current tab's results
 * plus facets for both tabs. The UI then hands returned rows back through updateList, which
 * replaces or appends them. Scrolling (loadMoreResult), switching tabs and toggling filters
 * (updateFilter) re-run requests from that shared state, and the row builders need context and
 * activity to be set before responses arrive.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewModels

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.android.material.tabs.TabLayout
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorRequestParameters
import com.qualetra.onechartpatient.global.network.findadoctor.providers.FindADoctor
import com.qualetra.onechartpatient.global.network.findaloctation.locations.FindALocation
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationRequestParameters
import com.qualetra.onechartpatient.scenes.findcare.helper.DistanceHelper
import com.qualetra.onechartpatient.scenes.findcare.helper.ErrorHolderHelper
import com.qualetra.onechartpatient.scenes.findcare.helper.FilterButtonHelper
import com.qualetra.onechartpatient.scenes.findcare.helper.SuggestionCardHelper
import com.qualetra.onechartpatient.scenes.findcare.helper.TabHelper
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorLayoutFilterList
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorProfileList
import com.qualetra.onechartpatient.scenes.findcare.models.FilterButton
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType
import com.qualetra.onechartpatient.scenes.findcare.models.LocationCardList
import com.qualetra.onechartpatient.scenes.findcare.models.LocationLayoutFilterList
import com.qualetra.onechartpatient.scenes.findcare.models.SuggestionList
import com.qualetra.onechartpatient.scenes.findcare.models.SuggestionRow

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Suggestion rows: a header row followed by a list row, or an empty list when nothing matches.
     */
    var suggestionFindCare = MutableLiveData<List<FindCareRow>>()
    /**
     * Main result list for the selected tab; it holds a page-load placeholder, a single error row,
     * or the rows of one fetched page.
     */
    var findCareList = MutableLiveData<List<FindCareRow>>()
    /**
     * Doctor count from the facet response, kept as text and shown in the Doctors tab title.
     */
    var findCareDoctorListTitle = MutableLiveData<String>()
    var findCareLocationListTitle = MutableLiveData<String>()
    var flagTabSelection = MutableLiveData<Boolean>()
    /**
     * Pill rows of the selected tab, published from the cached doctorFilter or locationFilter.
     */
    var filterViewModel = MutableLiveData<List<FindCareRow>>()

    /**
     * Shared by all instances; refreshState replaces the LiveData fields but resets these values
     * explicitly.
     */
    companion object {
        var queryString = ""
        // Reset to 0 on tab switch, load more, filter change and Clear.
        var selectedPosition: Int = 0
        var flagSelectedTab: Boolean = true
        // Zero-based page index sent with each request; load more increments it, and an empty
        // later page steps it back.
        var doctorPageCount = 0
        var locationPageCount = 0
        // Rows accumulated for a tab from what the UI passes to updateList; page 0 replaces them
        // and later pages append.
        var locationDetails: List<FindCareRow> = mutableListOf()
        var doctorDetails: List<FindCareRow> = mutableListOf()
        // Holds at most one row, the pills row; its filterButtons are changed in place by
        // toggleCard and updateFilterCard.
        var doctorFilter: List<FindCareRow> = mutableListOf()
        var locationFilter: List<FindCareRow> = mutableListOf()
        // Stores only the chosen filter values; getDoctorParameter and getLocationParameter copy
        // them into a fresh request together with the query and page.
        var findADoctorParameters = FindADoctorRequestParameters()
        var findALocationParameter = FindALocationRequestParameters()
        // Guards loadMoreResult against overlapping page requests; set when a page request or a
        // too-short query starts, cleared by hideLoading.
        var isLoading = false
        // True when the last updateList call appended a later page rather than replacing page 0.
        var flagAppend = false
        var activity: Activity? = null
        var context: Context? = null
    }

    /**
     * Requests specialties matching the typed text and publishes them as suggestion rows.
     */
    fun buildSuggestionRow(queryString: String) {
        FindADoctor.specialties(FindADoctorRequestParameters(text = queryString)) {
            val arrSuggestionRow = SuggestionList(it).suggestionRow
            // No suggestions publishes an empty list, which clears the suggestion area.
            if (arrSuggestionRow?.count()!! > 0) {
                suggestionFindCare.value = suggestionBlock(arrSuggestionRow)
            } else
                suggestionFindCare.value = mutableListOf()
        }
    }


    private fun suggestionBlock(suggestionRow: List<SuggestionRow>): List<FindCareRow> {
        val arraySuggestionCard = mutableListOf<FindCareRow>()
        if (!suggestionRow.isEmpty()) {
            val suggestionHeaderRow = SuggestionCardHelper.suggestionHeaderRow()
            val suggestionListRow = SuggestionCardHelper.suggestionListRow(suggestionRow)
            arraySuggestionCard.add(suggestionHeaderRow)
            arraySuggestionCard.add(suggestionListRow)
        }
        return arraySuggestionCard
    }


    /**
     * Shows the page-load placeholder through initialScreen, then requests the current doctor page
     * with the stored filters.
     */
    private fun buildDoctorRow(queryStr: String, isFromLoadMore: Boolean) {
        initialScreen(doctorDetails)
        FindADoctor.search(getDoctorParameter(queryStr)) {

            // Checks the current shared queryString rather than queryStr, so a response is dropped
            // if the query has meanwhile been cut to three characters or fewer.
            if (!queryStringValidation(queryString)) {
                return@search
            }
            // A response arriving after the user switched to Locations is discarded, so it cannot
            // overwrite the location list.
            if (flagSelectedTab) {
                val doctorRow = context?.let { ctx ->
                    activity?.let { act ->
                        DoctorProfileList(
                            it, ctx,
                            act
                        ).doctorArray
                    }
                }

                val doctorCount = doctorRow!!.count()
                // During load more, an empty page is still published so updatedDoctorList can step
                // the page count back; an empty first page shows the no-result row instead.
                val flag = doctorCount > 0 || isFromLoadMore
                if (flag) {
                    findCareList.value = doctorRow
                } else {
                    noResultFound()
                }
            }

        }
    }


    /**
     * Location counterpart of buildDoctorRow: placeholder first, then the current location page,
     * published only while the Locations tab is selected.
     */
    private fun buildLocationRow(queryStr: String, isFromLoadMore: Boolean) {
        initialScreen(locationDetails)
        FindALocation.search(getLocationParameter(queryStr))
        {
            if (!flagSelectedTab && queryStringValidation(queryString)) {
                val loc = context?.let { ctx ->
                    activity?.let { act ->
                        LocationCardList(it, ctx, act).location
                    }
                }
                val locCount = loc!!.count()
                // Same rule as for doctors: an empty load-more page is published, an empty first
                // page becomes the no-result row.
                val flag = (locCount > 0 || isFromLoadMore)
                if (flag) {
                    findCareList.value = loc
                } else {
                    noResultFound()
                }
            }
        }
    }


    /**
     * Requests doctor facets. The tab title count is updated on every valid response, but pills
     * are published only while the Doctors tab is selected.
     */
    private fun buildDoctorPills(queryStr: String) {
        FindADoctor.facets(getDoctorParameter(queryStr))
        {

            if (queryStringValidation(queryString)) {
                // Buttons of the existing pills row are passed to DoctorLayoutFilterList, or null
                // when no row has been built yet.
                var pills = context?.let { ctx ->
                    DoctorLayoutFilterList(
                        it, ctx,
                        if (doctorFilter.isNotEmpty()) doctorFilter[0].filterButtons else null, true
                    ).pillsDoctor
                }
                val arrFilterRow = mutableListOf<FindCareRow>()
                // The title count is the sum of female and male counts; 12 female plus 9 male
                // gives "21".
                val provider = it.gender.f + it.gender.m
                findCareDoctorListTitle.value = provider.toString()
                if (flagSelectedTab) {
                    if (pills!!.count() > 0) {
                        val pillsRow = FilterButtonHelper.pillsRow(pills)
                        arrFilterRow.add(pillsRow)
                        // doctorFilter is replaced even when no pills came back, and an empty
                        // doctorFilter makes a later tab switch request facets again.
                        doctorFilter = arrFilterRow
                        filterViewModel.value = doctorFilter
                    } else {
                        doctorFilter = arrFilterRow
                        filterViewModel.value = doctorFilter
                    }

                }
            }

        }
    }

    /**
     * Location counterpart of buildDoctorPills, publishing pills only while the Locations tab is
     * selected.
     */
    private fun buildLocationPills(queryStr: String) {
        FindALocation.facets(getLocationParameter(queryStr)) {
            if (queryStringValidation(queryString)) {

                var pills = context?.let { ctx ->
                    LocationLayoutFilterList(
                        it, ctx,
                        if (locationFilter.isNotEmpty()) locationFilter[0].filterButtons else null, true
                    ).pillsLocation
                }
                // The Locations title count is primary-care plus specialist counts, for example 4
                // + 7 gives "11".
                val provider = it.providerType.primaryCare + it.providerType.specialist
                findCareLocationListTitle.value = provider.toString()
                val arrFilterRow = mutableListOf<FindCareRow>()
                if (!flagSelectedTab) {
                    if (pills!!.count() > 0) {
                        val pillsRow = FilterButtonHelper.pillsRow(pills)
                        arrFilterRow.add(pillsRow)
                        locationFilter = arrFilterRow
                        filterViewModel.value = locationFilter
                    } else {
                        locationFilter = arrFilterRow
                        filterViewModel.value = locationFilter
                    }
                }
            }
        }
    }


    /**
     * Builds the starting rows: the tab row, followed by an error row when a query has already
     * been typed.
     */
    fun initialFindCare(): MutableList<FindCareRow> {
        val arr = mutableListOf<FindCareRow>()
        return if (queryString.isNotEmpty()) {
            (arr + tabLayoutRow() + ErrorHolderHelper.errorHandlingRow()).toMutableList()
        } else {
            (arr + tabLayoutRow()).toMutableList()
        }
    }

    /**
     * Both tab titles use the facet counts, falling back to the character '0' before facets
     * arrive, so the first title reads "Doctors (0)".
     */
    private fun tabLayoutRow(): FindCareRow {
        val arrSuggestionRow = mutableListOf<SuggestionRow>()
        // Both tabs get a listener from onTabSelection; flag marks which tab is shown as selected.
        val doctor = SuggestionRow(
            "Doctors (${findCareDoctorListTitle.value ?: '0'})", objects = onTabSelection(),
            flag = flagSelectedTab
        )
        val location = SuggestionRow(
            "Locations (${findCareLocationListTitle.value ?: '0'}) ",
            objects = onTabSelection(),
            flag = !flagSelectedTab
        )
        arrSuggestionRow.add(doctor)
        arrSuggestionRow.add(location)
        return TabHelper.tabRow(arrSuggestionRow)
    }


    /**
     * Starts the next page when no page is loading, the last visible item is within five of the
     * end, and the current tab holds at least 15 rows. With 20 items, last visible 15 gives 20 <=
     * 20 and loads; last visible 14 gives 20 <= 19 and does not. Returns true only when a page
     * request starts.
     */
    fun loadMoreResult(totalItemCount: Int, lastVisibleItem: Int): Boolean {
        if (!isLoading && totalItemCount <= lastVisibleItem + 5)
            // A tab holding fewer than 15 rows is not paged further.
            if ((flagSelectedTab && doctorDetails.size >= 15) || (!flagSelectedTab && locationDetails.size >= 15)) {
                isLoading = true
                selectedPosition = 0
                loadMoreBasedOnTabs()
                return true
            }
        return false
    }

    /**
     * Advances the current tab's page counter before fetching, so the request carries the new page
     * index.
     */
    private fun loadMoreBasedOnTabs() {
        when {
            flagSelectedTab -> {
                doctorPageCount++
                buildDoctorRow(queryString, true)
            }
            !flagSelectedTab -> {
                locationPageCount++
                buildLocationRow(queryString, true)
            }
        }
    }


    /**
     * Resets doctor paging, cached rows, pills and filter parameters to their starting values.
     */
    private fun defaultSetUpDoctor() {
        doctorPageCount = 0
        doctorDetails = mutableListOf()
        doctorFilter = mutableListOf()
        flagAppend = false
        findADoctorParameters = FindADoctorRequestParameters()
    }


    /**
     * Location counterpart of defaultSetUpDoctor.
     */
    private fun defaultSetUpLocation() {
        locationPageCount = 0
        locationDetails = mutableListOf()
        locationFilter = mutableListOf()
        findALocationParameter = FindALocationRequestParameters()
        flagAppend = false
    }

    //Refresh All values
    fun refreshState() {
        // Fresh LiveData objects mean observers of the old ones receive nothing further until they
        // observe these.
        suggestionFindCare = MutableLiveData<List<FindCareRow>>()
        this.findCareList = MutableLiveData<List<FindCareRow>>()
        flagTabSelection = MutableLiveData<Boolean>()
        filterViewModel = MutableLiveData<List<FindCareRow>>()
        findCareDoctorListTitle = MutableLiveData<String>()
        findCareLocationListTitle = MutableLiveData<String>()
        flagSelectedTab = true
        queryString = ""
        selectedPosition = 0
        defaultSetUpDoctor()
        defaultSetUpLocation()
    }

    /**
     * Fetches results for the current tab, then facets for both tabs so both titles show counts.
     */
    private fun searchQueryBasedOnTabs() {
        when {
            flagSelectedTab -> {
                buildDoctorRow(queryString, false)
                buildDoctorPills(queryString)
                buildLocationPills(queryString)
            }
            !flagSelectedTab -> {
                buildLocationRow(queryString, false)
                buildLocationPills(queryString)
                buildDoctorPills(queryString)
            }
        }
    }

    /**
     * Shows the error row only when a query exists; with an empty query the list is simply
     * cleared.
     */
    private fun noResultFound() {
        val arrError = mutableListOf<FindCareRow>()
        if (queryString.isNotEmpty()) {
            val error = ErrorHolderHelper.errorHandlingRow()
            arrError.add(error)
        }
        findCareList.value = arrError
    }

    /**
     * Shows the page-load placeholder when the tab has no cached rows or its first row is an error
     * row; otherwise existing rows stay visible during load more.
     */
    private fun initialScreen(arrList: List<FindCareRow>) {
        val arrError = mutableListOf<FindCareRow>()
        val pageLoad = FindCareRow(FindCareRowType.PAGE_LOAD)
        arrError.add(pageLoad)
        if (arrList.isNotEmpty()) {
            if (arrList[0].type == FindCareRowType.ERROR_HANDLING) {
                findCareList.value = arrError
            }
        } else {
            findCareList.value = arrError
        }
    }

    fun getQueryString(): String {
        return queryString
    }

    /**
     * Resets both tabs and stores the query. A query of three characters or fewer returns true and
     * sets isLoading so load more stays blocked; a longer one starts the searches and suggestions
     * and returns false. "car" returns true, "card" returns false.
     */
    fun searchValidation(query: String): Boolean {
        defaultSetUpDoctor()
        defaultSetUpLocation()
        queryString = query
        return if (!queryStringValidation(query)) {
            isLoading = true
            true
        } else {
            searchQueryBasedOnTabs()
            buildSuggestionRow(query)
            false
        }
    }

    /**
     * Merges rows the UI received from findCareList into the current tab's cache and returns the
     * whole accumulated list for display.
     */
    fun updateList(rows: List<FindCareRow>): List<FindCareRow> {
        when (flagSelectedTab) {
            true -> {
                updatedDoctorList(rows)
                return doctorDetails
            }
            false -> {
                updatedLocationList(rows)
                return locationDetails
            }
        }
    }

    /**
     * Page 0 replaces the cache; later pages append. An empty later page steps the counter back,
     * so after pages 0 and 1 an empty page 2 sets the count to 1 and the next load more asks for
     * page 2 again.
     */
    private fun updatedDoctorList(arrList: List<FindCareRow>) {
        when (doctorPageCount == 0) {
            true -> {
                flagAppend = false
                doctorDetails = arrList
            }
            false -> {
                if (arrList.isEmpty())
                    doctorPageCount -= 1
                flagAppend = true
                doctorDetails = doctorDetails + arrList
            }
        }
    }

    /**
     * Location counterpart of updatedDoctorList, with the same replace, append and step-back
     * rules.
     */
    private fun updatedLocationList(arrList: List<FindCareRow>) {
        when (locationPageCount == 0) {
            true -> {
                flagAppend = false
                locationDetails = arrList
            }
            false -> {
                flagAppend = true
                if (arrList.isEmpty())
                    locationPageCount -= 1
                locationDetails = locationDetails + arrList
            }
        }
    }

    /**
     * Clears isLoading unless the first cached row is an error row, which keeps load more blocked
     * on a no-result list; an empty cache leaves the flag unchanged.
     */
    fun hideLoading() {
        when {
            flagSelectedTab -> {
                if (doctorDetails.isNotEmpty())
                    isLoading = doctorDetails[0].type == FindCareRowType.ERROR_HANDLING
            }
            !flagSelectedTab -> {
                if (locationDetails.isNotEmpty())
                    isLoading = locationDetails[0].type == FindCareRowType.ERROR_HANDLING
            }
        }
    }

    //Update list based on selection
    private fun updateListBasedOnTabs() {
        // After a tab switch, results are fetched only when that tab has no cached rows, and
        // cached pills are republished instead of requested again. A query of three characters or
        // fewer shows the no-result state.
        val flagValidation = queryStringValidation(queryString)
        when {
            flagValidation -> {
                when {
                    flagSelectedTab -> {
                        when {
                            doctorDetails.isEmpty() -> {
                                buildDoctorRow(queryString, false)
                            }
                        }
                        when {
                            doctorFilter.isEmpty() -> {
                                buildDoctorPills(queryString)
                            }
                            doctorFilter.isNotEmpty() -> {
                                filterViewModel.value = doctorFilter
                            }
                        }
                    }
                    !flagSelectedTab -> {
                        when {
                            locationDetails.isEmpty() -> {
                                buildLocationRow(queryString, false)
                            }
                        }
                        when {
                            locationFilter.isEmpty() -> {
                                buildLocationPills(queryString)
                            }
                            locationFilter.isNotEmpty() -> {
                                filterViewModel.value = locationFilter
                            }
                        }
                    }
                }
            }
            !flagValidation -> {
                noResultFound()
            }
        }
    }

    /**
     * Position 0 is the Doctors tab. The listener acts only when the selection differs from
     * flagSelectedTab, so selecting the already-active tab triggers no fetch.
     */
    private fun onTabSelection(): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (flagSelectedTab != (tab?.position == 0)) {
                    flagSelectedTab = tab?.position == 0
                    selectedPosition = 0
                    flagTabSelection.value = flagSelectedTab
                    updateListBasedOnTabs()
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        }
    }

    /**
     * A query counts as searchable only above three characters; null counts as length 0.
     */
    private fun queryStringValidation(queryString: String?): Boolean {
        return (queryString?.length ?: 0) > 3
    }


    /**
     * Applies the pressed button to the filter parameters, resets the current tab's paging and
     * rows, then runs the searches again.
     */
    fun updateFilter(selectedFilterButton: FilterButton) {
        updateFilterBasedOnType(selectedFilterButton)
        initialStateForFilter()
        searchQueryBasedOnTabs()
    }

    /**
     * Only the current tab is reset; the other tab keeps its cached rows and page count.
     */
    private fun initialStateForFilter() {
        selectedPosition = 0
        when {
            flagSelectedTab -> {
                doctorPageCount = 0
                doctorDetails = mutableListOf()
            }
            !flagSelectedTab -> {
                locationPageCount = 0
                locationDetails = mutableListOf()
            }
        }
    }

    /**
     * Gender and PhysicianType buttons are single toggles. Every other type carries sub-options in
     * listPills, becomes selected when any sub-option is selected, and sends the selected
     * sub-option titles as the filter values.
     */
    private fun updateFilterBasedOnType(selectedFilterButton: FilterButton) {
        val boolFlag = (selectedFilterButton.type == "Gender"
                || selectedFilterButton.type == "PhysicianType")
        when {
            boolFlag -> {
                selectedFilterButton.isSelected = !(selectedFilterButton.isSelected)
                when {
                    // Republishing doctorFilter after toggleCard makes the pill row show the new
                    // states.
                    selectedFilterButton.title != "Clear" && doctorFilter.isNotEmpty() -> {

                        toggleCard(selectedFilterButton)
                        filterViewModel.value = doctorFilter
                    }
                    selectedFilterButton.title == "NearMe" && doctorFilter.isEmpty() -> {
                        filterViewModel.value = locationFilter
                    }
                }
                // The button title is the key getRequestParameterFilter matches on.
                getRequestParameterFilter(
                    selectedFilterButton.title,
                    null,
                    selectedFilterButton.isSelected
                )
            }
            !boolFlag -> {
                val selectedSubCategory = selectedFilterButton.listPills?.filter { it.isSelected }
                selectedFilterButton.isSelected = selectedSubCategory!!.isNotEmpty()
                updateFilterBasedOnTab(selectedFilterButton)
                val title = selectedFilterButton.title
                val filterList = getArrayOfFilter(selectedSubCategory)
                getRequestParameterFilter(title, filterList, selectedFilterButton.isSelected)
            }
        }
    }

    /**
     * Sets the matching type-and-title button in the doctor pills row to the new state and
     * deselects other buttons of the same type, so selecting Female turns Male off. A NearMe press
     * leaves its same-type siblings unchanged.
     */
    private fun toggleCard(selectedFilterButton: FilterButton) {
        for (index: Int in 0 until doctorFilter[0].filterButtons!!.size) {
            when {
                doctorFilter[0].filterButtons!![index].type == selectedFilterButton.type
                        && doctorFilter[0].filterButtons!![index].title == selectedFilterButton.title -> {
                    doctorFilter[0].filterButtons?.let {
                        it[index]?.isSelected = selectedFilterButton.isSelected
                    }
                }
                doctorFilter[0].filterButtons!![index].type == selectedFilterButton.type
                        && doctorFilter[0].filterButtons!![index].title != selectedFilterButton.title -> {
                    if (selectedFilterButton.title != "NearMe") {
                        doctorFilter[0].filterButtons?.let {
                            it[index]?.isSelected = false
                        }
                    }
                }
            }
        }
    }

    //Update tab list based on selection state
    private fun updateFilterBasedOnTab(selectedFilterButton: FilterButton) {
        when {
            flagSelectedTab -> {
                doctorFilter = updateFilterCard(selectedFilterButton, doctorFilter)
            }
            !flagSelectedTab -> {
                locationFilter = updateFilterCard(selectedFilterButton, locationFilter)
            }
        }
    }

    /**
     * Puts the given button in place of the first button with the same title, changing the row in
     * place, and returns the same list. The list must hold a pills row.
     */
    private fun updateFilterCard(
        selectedFilterButton: FilterButton,
        arrList: List<FindCareRow>
    ): List<FindCareRow> {
        for (index: Int in 0 until arrList[0].filterButtons!!.size) {
            if (arrList[0].filterButtons!![index].title == selectedFilterButton.title) {
                arrList[0].filterButtons?.let {
                    it[index] = selectedFilterButton
                }
                break
            }
        }
        return arrList
    }

    /**
     * Collects the titles of the selected sub-options as the string array sent in requests.
     */
    private fun getArrayOfFilter(selectedSubCategory: List<FilterButton>): Array<String> {
        val listOfFilter = arrayListOf<String>()
        for (index: Int in 0 until selectedSubCategory.size) {
            listOfFilter.add(selectedSubCategory[index].title.toString())
        }
        return listOfFilter.toTypedArray()
    }

    /**
     * The first matching branch wins. Titles from string resources are read through context at
     * call time, while BothGender, BothType, NearMe and Clear are compared as literals.
     */
    private fun getRequestParameterFilter(type: String?, arrFilter: Array<String>?, flag: Boolean) {
        when {
            type == context?.getString(R.string.Category) -> {
                findALocationParameter.location_categories = arrFilter
            }
            type == context?.getString(R.string.Service) -> {
                findALocationParameter.services = arrFilter
            }
            type == context?.getString(R.string.Campus) -> {
                findALocationParameter.campus = arrFilter
            }
            type == context?.getString(R.string.Location) -> {
                findADoctorParameters.location = arrFilter
            }
            type == context?.getString(R.string.Specialty) -> {
                findADoctorParameters.specialty = arrFilter
            }
            type == "BothGender" -> {
                findADoctorParameters.gender = null
            }
            type == "BothType" -> {
                findADoctorParameters.physician_type = null
            }
            // NearMe sets the same current zip code on both parameter sets, so proximity applies
            // to both tabs.
            type == "NearMe" -> {
                when {
                    flag -> {
                        findADoctorParameters.near = DistanceHelper.getCurrentZipCode()
                        findALocationParameter.near = findADoctorParameters.near
                    }
                    else -> {
                        findADoctorParameters.near = null
                        findALocationParameter.near = null
                    }
                }
            }
            // Male and Female share the gender field, so selecting one replaces the other, and
            // deselecting either clears it.
            type == context?.getString(R.string.Male) -> {
                when {
                    flag -> {
                        findADoctorParameters.gender = "M"
                    }
                    else -> {
                        findADoctorParameters.gender = null
                    }
                }
            }
            type == context?.getString(R.string.Female) -> {
                when {
                    flag -> {
                        findADoctorParameters.gender = "F"
                    }
                    else -> {
                        findADoctorParameters.gender = null
                    }
                }
            }
            // Primary and Specialist share physician_type in the same way.
            type == context?.getString(R.string.Primary) -> {
                when {
                    flag -> {
                        findADoctorParameters.physician_type = "PCP"
                    }
                    else -> {
                        findADoctorParameters.physician_type = null
                    }
                }
            }
            type == context?.getString(R.string.Specialist) -> {
                when {
                    flag -> {
                        findADoctorParameters.physician_type = "SPECIALIST"
                    }
                    else -> {
                        findADoctorParameters.physician_type = null
                    }
                }
            }
            // Clear empties every filter on both parameter sets, then resets both tabs' paging,
            // cached rows and pills.
            type == "Clear" -> {

                findADoctorParameters.gender = null
                findADoctorParameters.physician_type = null
                findADoctorParameters.specialty = null
                findALocationParameter.services = null
                findALocationParameter.campus = null
                findADoctorParameters.near = null
                findALocationParameter.near = null
                findADoctorParameters.location = null
                findALocationParameter.location_categories = null
                selectedPosition = 0
                defaultSetUpDoctor()
                defaultSetUpLocation()
            }
        }
    }

    /**
     * Builds a fresh request from the stored location filters, the given query and the current
     * page count, so the stored parameters never carry keywords or a page.
     */
    private fun getLocationParameter(queryString: String): FindALocationRequestParameters {
        val page: Int? = locationPageCount
        val services: Array<String>? = findALocationParameter.services
        val locationCategories: Array<String>? = findALocationParameter.location_categories
        val locationCampus: Array<String>? = findALocationParameter.campus
        val locationNear: Int? = findALocationParameter.near

        return FindALocationRequestParameters(
            keywords = queryString, services = services,
            location_categories = locationCategories, campus = locationCampus, page = page,
            near = locationNear
        )
    }

    /**
     * Doctor counterpart of getLocationParameter: the query becomes text, and gender, physician
     * type, specialty, location, near and page are copied in.
     */
    private fun getDoctorParameter(queryString: String): FindADoctorRequestParameters {
        val page: Int? = doctorPageCount
        val gender: String? = findADoctorParameters.gender
        val physicianType: String? = findADoctorParameters.physician_type
        val specialty: Array<String>? = findADoctorParameters.specialty
        val location: Array<String>? = findADoctorParameters.location
        val near: Int? = findADoctorParameters.near

        return FindADoctorRequestParameters(
            text = queryString,
            gender = gender, physician_type = physicianType, specialty = specialty, location = location,
            page = page, near = near
        )
    }
}
