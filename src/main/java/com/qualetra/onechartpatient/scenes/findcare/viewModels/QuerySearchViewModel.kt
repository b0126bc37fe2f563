/*
 * Handles paging of find-care search results for the doctor and location tabs, and publishes the
 * resulting rows to LiveData for the screen. When the list scrolls near its end, loadMoreResult
 * checks the shared SearchViewModel state and calls loadMoreBasedOnTabs. That method advances the
 * page for the selected tab and calls buildDoctorRow or buildLocationRow. Those build request
 * parameters from the shared filters and run the search. Each search callback re-checks the query
 * and the selected tab before it publishes rows, so the tab, query, loading flag and page counters
 * on SearchViewModel's companion drive the whole flow.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewModels

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.qualetra.onechartpatient.global.network.findadoctor.models.FindADoctorRequestParameters
import com.qualetra.onechartpatient.global.network.findadoctor.providers.FindADoctor
import com.qualetra.onechartpatient.global.network.findaloctation.locations.FindALocation
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationRequestParameters
import com.qualetra.onechartpatient.scenes.findcare.helper.ErrorHolderHelper
import com.qualetra.onechartpatient.scenes.findcare.models.DoctorProfileList
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType
import com.qualetra.onechartpatient.scenes.findcare.models.LocationCardList

class QuerySearchViewModel(application: Application) : AndroidViewModel(application) {

    var suggestionFindCare: MutableLiveData<List<FindCareRow>> = MutableLiveData()
    /**
     * The main list that observers render. Each search result or placeholder row replaces the
     * whole list, and the shown code never appends to it.
     */
    var findCareList: MutableLiveData<List<FindCareRow>> = MutableLiveData()
    var findCareDoctorListTitle: MutableLiveData<List<FindCareRow>> = MutableLiveData()
    var findCareLocationListTitle: MutableLiveData<List<FindCareRow>> = MutableLiveData()
    var flagTabSelection: MutableLiveData<Boolean> = MutableLiveData()

    var filterViewModel: MutableLiveData<List<FindCareRow>> = MutableLiveData()

    // The search state in use is shared through SearchViewModel's companion
    val queryString: String
        get() = SearchViewModel.queryString

    companion object {
        var doctorDetails: MutableList<FindCareRow> = mutableListOf()
        var locationDetails: MutableList<FindCareRow> = mutableListOf()

        var locationFilter: MutableList<FindCareRow> = mutableListOf()
        var doctorFilter: MutableList<FindCareRow> = mutableListOf()

        var queryString: String = ""
        var flagSelectedTab: Boolean = true
        var selectedPosition: Int = 0
        var flagAppend: Boolean = false
        var doctorPageCount: Int = 0
        var locationPageCount: Int = 0
        var isLoading: Boolean = false
        var findADoctorParameters: FindADoctorRequestParameters = FindADoctorRequestParameters()
        var findALocationParameter: FindALocationRequestParameters = FindALocationRequestParameters()
    }

    /**
     * Returns true only when it has started a next-page request. For example, with totalItemCount
     * 20 and lastVisibleItem 15, the check 20 <= 20 passes, but paging still needs more than 15
     * rows in the selected tab's list.
     */
    fun loadMoreResult(
        totalItemCount: Int,
        lastVisibleItem: Int
    ): Boolean {
        if (!SearchViewModel.isLoading) {
            if (totalItemCount <= (lastVisibleItem + 5)) {
                // Because && binds tighter than ||, this reads as (doctor tab and more than 15
                // doctor rows) or (location tab and more than 15 location rows).
                if (SearchViewModel.flagSelectedTab && SearchViewModel.doctorDetails.size > 15 || !SearchViewModel.flagSelectedTab && SearchViewModel.locationDetails.size > 15) {
                    // Raising isLoading before the request makes further scroll events return
                    // false at the first check.
                    SearchViewModel.isLoading = true
                    SearchViewModel.selectedPosition = 0
                    loadMoreBasedOnTabs()
                    return true
                }
            }
        }
        return false
    }


    private fun buildDoctorRow(queryString: String, status: Boolean) {
        // The callback re-reads the shared query and tab at response time, not the queryString
        // argument. If the user has shortened the query or switched to the location tab meanwhile,
        // the response is dropped.
        FindADoctor.search(getDoctorParameter(queryString)) {
            if (queryStringValidation(SearchViewModel.queryString) && SearchViewModel.flagSelectedTab) {
                // Rows are built only when both the shared context and the shared activity are
                // set. Otherwise the result is null and nothing is published.
                val doctorListArray =
                    if (SearchViewModel.context != null && SearchViewModel.activity != null)
                        DoctorProfileList(
                            it,
                            SearchViewModel.context as Context,
                            SearchViewModel.activity!!
                        ).getDoctorArray() else null

                // With status true, even an empty list is published. The no-result row is used
                // only when status is false and the list is empty.
                if (doctorListArray != null && (doctorListArray.size > 0 || status)) {
                    println("doctorArray--->" + doctorListArray.size)
                    findCareList.value = doctorListArray
                    // The title LiveData receives the same list as findCareList.
                    findCareDoctorListTitle.value = doctorListArray
                } else if (!status && doctorListArray != null)
                    noResultFound()
            }
        }
    }

    private fun buildLocationRow(queryString: String, status: Boolean) {
        // Before the request, this may replace the list with a page-load row. The doctor path has
        // no such step.
        initialScreen(SearchViewModel.locationDetails)
        FindALocation.search(getLocationParameter(queryString)) {
            if (SearchViewModel.flagSelectedTab.not() && queryStringValidation(SearchViewModel.queryString)) {
                val locationListArray =
                    if (SearchViewModel.context != null && SearchViewModel.activity != null)
                        LocationCardList(
                            it,
                            SearchViewModel.context as Context,
                            SearchViewModel.activity!!
                        ).getLocation() else null


                if (locationListArray != null && (locationListArray.size > 0 || status)) {
                    findCareList.value = locationListArray
                    findCareLocationListTitle.value = locationListArray
                } else if (!status && locationListArray != null)
                    noResultFound()
            }
        }
    }

    private fun loadMoreBasedOnTabs() {
        if (SearchViewModel.flagSelectedTab) {
            // The page is incremented before the parameters are built, so a doctorPageCount of 0
            // becomes a request for page 1.
            SearchViewModel.doctorPageCount += 1
            buildDoctorRow(SearchViewModel.queryString, true)
        } else if (!SearchViewModel.flagSelectedTab) {
            SearchViewModel.locationPageCount += 1
            buildLocationRow(SearchViewModel.queryString, true)
        }
    }

    /**
     * Reads the shared query through the queryString getter. An empty query publishes an empty
     * list, which clears the results; otherwise the list holds a single error row.
     */
    private fun noResultFound() {
        val errorArray = mutableListOf<FindCareRow>()
        if (queryString.length > 0) {
            errorArray.add(ErrorHolderHelper.errorHandlingRow())
        }
        findCareList.value = errorArray
    }

    /**
     * Shows one PAGE_LOAD row when arrList is empty or when its first row is an error row. Any
     * other existing content is left as it is.
     */
    private fun initialScreen(arrList: List<FindCareRow>) {
        val errorArray = mutableListOf<FindCareRow>()
        errorArray.add(FindCareRow(FindCareRowType.PAGE_LOAD))
        if (arrList.isNotEmpty()) {
            if (arrList.get(0).type == FindCareRowType.ERROR_HANDLING) {
                findCareList.value = errorArray
            }
        } else {
            findCareList.value = errorArray
        }
    }

    /**
     * Copies the services, categories and campus filters from the shared location parameters, so
     * only the query and the page vary between requests. The arguments are positional, so their
     * order must match the constructor.
     */
    private fun getLocationParameter(queryString: String): FindALocationRequestParameters {
        val page =
            SearchViewModel.locationPageCount
        val locationServices =
            SearchViewModel.findALocationParameter.services
        val locationCategories =
            SearchViewModel.findALocationParameter.location_categories
        val locationCampus =
            SearchViewModel.findALocationParameter.campus
        return FindALocationRequestParameters(
            queryString,
            locationServices,
            locationCategories,
            locationCampus,
            page
        )
    }

    /**
     * Copies the gender, physician type, specialty and location filters from the shared doctor
     * parameters, and sets the query and the current doctor page.
     */
    private fun getDoctorParameter(queryString: String): FindADoctorRequestParameters {
        val page =
            SearchViewModel.doctorPageCount
        val gender =
            SearchViewModel.findADoctorParameters.gender
        val physicianType =
            SearchViewModel.findADoctorParameters.physician_type
        val specialty =
            SearchViewModel.findADoctorParameters.specialty
        val location =
            SearchViewModel.findADoctorParameters.location
        return FindADoctorRequestParameters(
            gender = gender,
            physician_type = physicianType,
            specialty = specialty,
            location = location,
            querySearch = queryString,
            page = page
        )

    }

    /**
     * Accepts only more than three characters: "abcd" passes, while "abc" and null fail.
     */
    private fun queryStringValidation(queryString: String?): Boolean {
        return queryString != null && queryString.length > 3
    }
}
