/*
 * Runs a map-based location search: it reads the device's last known position, turns it into a zip
 * code, then sends searches through FindALocation and publishes the results as LiveData for map
 * pins, a bottom-sheet list and filter pills. update must be called first, since it sets the
 * context and location client that later calls depend on. Every request is built by
 * getLocationParameter from the query, a page number, the current zip and the filter arrays in the
 * companion object. As a result, filters chosen in updateFilter shape each later search until
 * defaultSetUpLocation or refreshState resets them.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewModels

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.network.findaloctation.locations.FindALocation
import com.qualetra.onechartpatient.global.network.findaloctation.models.FindALocationRequestParameters
import com.qualetra.onechartpatient.global.utils.Util
import com.qualetra.onechartpatient.global.utils.Validation
import com.qualetra.onechartpatient.scenes.findcare.models.FilterButton
import com.qualetra.onechartpatient.scenes.findcare.models.LocationLayoutFilterList
import com.qualetra.onechartpatient.scenes.findcare.models.LocationListBottomSheet
import java.util.Locale

class MapViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Companion fields are static, so every MapViewModel instance shares them and they outlive any
     * single instance.
     */
    companion object {
        var activity: Activity? = null
        var flagFilterBottomSheetOpen = false
        var selectedPosition = 0
        var locationPageCount: Int = 0
        var locationFilter: MutableList<FilterButton> = ArrayList()
        /**
         * Holds the chosen category, service and campus filters, which getLocationParameter copies
         * into each request; defaultSetUpLocation swaps in a fresh default object.
         */
        var findALocationParameter: FindALocationRequestParameters = FindALocationRequestParameters()
    }

    /**
     * Assigned only in update, so search, buildLocationPills and getLocationRequestParameterFilter
     * throw if they run before update.
     */
    lateinit var context: Context
    /**
     * The first pin is always the search origin, followed by the first coordinate of each result
     * that has one.
     */
    var mLocationList: MutableLiveData<List<LatLng>> = MutableLiveData()
    var locationPills: MutableLiveData<List<FilterButton>> = MutableLiveData()
    var mBottomLocationList: MutableLiveData<LocationListBottomSheet> = MutableLiveData()
    var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Stays 0 until geocoding succeeds, and 0 is sent as the zip in that case.
     */
    var currentZipCode: Int = 0
    /**
     * Starting coordinates; if lastLocation yields no location, the first search uses these
     * values.
     */
    var currentLat = 41.258159
    var currentlng = -96.010887
    var queryString: String? = null
    /**
     * Number of results in the most recently fetched page, or 0 when a page came back empty.
     */
    var moreLocationCount = 0


    fun update(fusedLocationClient: FusedLocationProviderClient) {
        this.context = getApplication<Application>().applicationContext
        this.fusedLocationClient = fusedLocationClient
        getCurrentLocationDetails()
    }


    fun getCurrentLocationDetails() {
        // Returns quietly when neither fine nor coarse location permission is granted, so no
        // search runs and currentZipCode stays 0.
        if (ActivityCompat.checkSelfPermission(
                QualeTraApplication.applicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(
                QualeTraApplication.applicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        var addresses: List<Address>
        var zipCode = ""
        val geocoder = Geocoder(context, Locale.getDefault())

        // Throws if update has not set the client; update sets it just before calling this.
        val locationResult: Task<Location> = fusedLocationClient!!.lastLocation

        // Only success is handled, so a failed lastLocation task starts no search.
        locationResult.addOnSuccessListener { location ->

            location?.let {
                this.currentLat = it.latitude
                this.currentlng = it.longitude

            }

            // Geocoding may look the point up over the network, so it runs off the main thread.
            // An empty address list or a null postal code throws here and leaves currentZipCode as
            // it was; the search below runs either way, back on the main thread.
            Thread {
                try {
                    addresses = geocoder.getFromLocation(
                        currentLat,
                        currentlng, 1
                    ) // 1 is the maximum number of results

                    zipCode = addresses[0].postalCode

                    // currentZipCode is sent with every request built by getLocationParameter, so it
                    // must be set before the search below. A ZIP+4 code such as "68198-1234" gives
                    // its five-digit zip.
                    currentZipCode = Integer.valueOf(zipCode.substringBefore('-'))
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                // The first search passes a null query, so it is driven by coordinates and zip
                // alone.
                Handler(Looper.getMainLooper()).post { getNearByLocations(null, currentLat, currentlng) }
            }.start()
        }

    }

    /**
     * Facets are always requested for page 0, but the callback discards them unless the query is
     * longer than 3 characters. The existing pills, or null when there are none, go into
     * LocationLayoutFilterList, and its pillsLocation becomes the new list.
     */
    private fun buildLocationPills(queryString: String?) {
        FindALocation.facets(getLocationParameter(queryString, 0)) { facet ->
            if (queryStringValidation(queryString)) {

                facet.let {
                    val filterList = LocationLayoutFilterList(
                        it,
                        context,
                        if (locationFilter.isNotEmpty()) locationFilter else null,
                        false
                    )
                    locationFilter = filterList.pillsLocation
                    locationPills.value = locationFilter
                }
            }
        }
    }

    fun getNearByLocations(query: String?, currentLat: Double, currentLng: Double) {

        val latLongList: MutableList<LatLng> = mutableListOf()

        latLongList.add(LatLng(currentLat, currentLng))

        // Pins are cleared before the full list is set, so observers see two updates. An entry
        // whose first location has a null lat or lng throws at the !! operator. For example, 3
        // results where one has an empty fieldLocation produce 3 pins: the origin plus two.
        FindALocation.search(getLocationParameter(query, 0)) { locationList ->
            if (locationList.isNotEmpty()) {
                mLocationList.value = listOf()
                mBottomLocationList.value = LocationListBottomSheet(locationList)
                moreLocationCount = locationList.size

                locationList.map {
                    it?.let { item ->
                        item.fieldLocation?.let { fl ->
                            if (fl.isNotEmpty()) {
                                latLongList.add(LatLng(fl[0]?.lat!!, fl[0]?.lng!!))
                            }
                        }
                    }
                }
                mLocationList.value = latLongList
            } else {
                mLocationList.value = listOf()
                mBottomLocationList.value =
                    LocationListBottomSheet(arrayOf())
            }
        }

    }

    /**
     * Fetches the given page and appends its results to the current bottom-sheet list instead of
     * replacing it.
     */
    fun loadMoreNearByLocations(query: String?, pageNumber: Int) {

        FindALocation.search(getLocationParameter(query, pageNumber)) { locationList ->

            if (locationList.isNotEmpty()) {
                val morePinAdded = LocationListBottomSheet(locationList)

                moreLocationCount = morePinAdded.location.size

                // Appends in place to the current bottom sheet list, then posts it to the
                // observers; this throws if mBottomLocationList has never been set.
                mBottomLocationList.value!!.location.addAll(morePinAdded.location)
                mBottomLocationList.value = mBottomLocationList.value

            } else {
                moreLocationCount = 0
                // Setting the same value again still notifies observers, even though nothing was
                // added.
                mBottomLocationList.value = mBottomLocationList.value
            }
        }
    }

    fun search(query: String?) {
        // Search state is reset before validation, so a rejected query still clears results and
        // filters.
        defaultSetUpLocation()

        // Checks run in order: alphanumeric, trimmed length of at most 100, then length over 3. A
        // query of 1 to 3 characters passes the first two but does nothing and shows no message.
        if (Validation.validationAlphaNumeric(query)) {
            if (TextUtils.getTrimmedLength(query) <= 100) {
                if (queryStringValidation(query.toString())) {
                    queryString = query
                    getNearByLocations(query, currentLat, currentlng)
                    buildLocationPills(query)
                }
            } else {
                Util.showMessage(
                    context, context.getString(
                        R.string.validation100
                    )
                )
            }
        } else {
            Util.showMessage(
                context, context.getString(
                    R.string.validationspecial
                )
            )
        }

    }

    /**
     * "abcd" passes and "abc" fails; spaces count toward the length.
     */
    private fun queryStringValidation(queryString: String?): Boolean {
        return queryString != null && queryString.length > 3
    }

    fun updateFilter(selectedFilterButton: FilterButton) {
        // Throws if the button has no sub-pills; the parent pill counts as selected when at least
        // one sub-pill is.
        val selectedSubCategory = selectedFilterButton.listPills!!.filter { it.isSelected }
        selectedFilterButton.isSelected = selectedSubCategory.isNotEmpty()

        updateFilterCard(selectedFilterButton)
        selectedPosition = 0
        locationPageCount = 0
        mBottomLocationList.value =
            LocationListBottomSheet(arrayOf())
        // Selecting no sub-pills stores an empty array, which replaces the earlier selection for
        // that type. The map is not searched again here; updateFilterMap does that.
        getLocationRequestParameterFilter(
            selectedFilterButton.title,
            getArrayOfFilter(selectedSubCategory)
        )

        buildLocationPills(queryString)

    }

    fun updateFilterMap() {
        getNearByLocations(queryString, currentLat, currentlng)
    }

    private fun updateFilterCard(selectedFilterButton: FilterButton) {
        // Replaces only the first pill with a matching title; with no match, locationFilter stays
        // unchanged.
        for (update in 0 until locationFilter.size) {
            if (locationFilter[update].title == selectedFilterButton.title) {
                locationFilter[update] = selectedFilterButton
                break
            }
        }
    }

    private fun getArrayOfFilter(selectedSubCategory: List<FilterButton>): Array<String> {
        return selectedSubCategory.map { it.title.toString() }.toTypedArray()
    }

    private fun getLocationRequestParameterFilter(type: String?, arrFilter: Array<String>) {
        // Matches the type against localized string resources; any other title leaves the
        // parameters untouched.
        if (type == context.getString(R.string.Category)) {
            findALocationParameter.location_categories = arrFilter

        } else if (type == context.getString(R.string.Service)) {
            findALocationParameter.services = arrFilter

        } else if (type == context.getString(R.string.Campus)) {
            findALocationParameter.campus = arrFilter

        }
    }

    private fun defaultSetUpLocation() {
        // Resets the shared companion filters together with this instance's paging and query
        // state.
        locationFilter = ArrayList()
        findALocationParameter = FindALocationRequestParameters()
        mBottomLocationList.value =
            LocationListBottomSheet(arrayOf())
        locationPageCount = 0
        queryString = null
        moreLocationCount = 0
    }

    fun refreshState() {
        // New LiveData objects replace the old ones, so observers still attached to the old
        // objects get no further updates and must observe again.
        mLocationList = MutableLiveData()
        locationPills = MutableLiveData()
        queryString = null
        selectedPosition = 0
        defaultSetUpLocation()
    }

    private fun getLocationParameter(
        queryString: String?,
        pageNum: Int?
    ): FindALocationRequestParameters {
        // A new request object is built on each call; pageNum is passed through as given, with 0
        // for first pages.
        val parameters = FindALocationRequestParameters(
            queryString,
            findALocationParameter.services,
            findALocationParameter.location_categories,
            findALocationParameter.campus,
            pageNum,
            currentZipCode
        )
        return parameters
    }

}
