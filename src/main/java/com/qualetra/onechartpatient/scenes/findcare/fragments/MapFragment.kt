/*
 * Shows a map of care locations with a bottom sheet that lists them and pages in more as the user
 * scrolls. Setup is gated on permissions: checkPermissionsAndCofigureViews or
 * onRequestPermissionsResult calls configureInitialMap, whose map callback stores googleMap and
 * only then runs configureViews to wire the sheet, the search field and the LiveData observers.
 * Results flow from the activity-scoped MapViewModel: mLocationList drives markers and the error
 * view, and mBottomLocationList feeds the list and its pages. Static MapViewModel fields
 * (selectedPosition, flagFilterBottomSheetOpen, activity) are shared state that decide whether
 * filter events, location refreshes and the nearby list act. Every MapView lifecycle callback is
 * forwarded by hand.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.global.fragments.DefaultFragment
import com.qualetra.onechartpatient.scenes.findcare.adapters.LocationListBottomSheetAdapter
import com.qualetra.onechartpatient.scenes.findcare.helper.DistanceHelper
import com.qualetra.onechartpatient.scenes.findcare.models.LocationListBottomSheet
import com.qualetra.onechartpatient.scenes.findcare.viewModels.BottomSheetViewModel
import com.qualetra.onechartpatient.scenes.findcare.viewModels.LocationListBottomSheetViewModel
import com.qualetra.onechartpatient.scenes.findcare.viewModels.MapViewModel
import com.orhanobut.logger.Logger

/**
 * This is for the map view
 */
class MapFragment : DefaultFragment() {

    /**
     * Receives onCreate, onResume, onPause, onDestroy and onLowMemory from this fragment's
     * matching callbacks; the map cannot work without them.
     */
    private lateinit var mMapView: MapView
    /**
     * Assigned only inside configureInitialMap's map callback, which runs configureViews
     * afterwards, so every observer that draws on it starts after it is set.
     */
    private lateinit var googleMap: GoogleMap
    /**
     * Taken from the activity's ViewModelProvider, so its state outlives this fragment and is
     * shared with other fragments of the same activity.
     */
    private lateinit var mapViewModel: MapViewModel
    private lateinit var bottomViewModel: BottomSheetViewModel
    private lateinit var locationListBottomViewModel: LocationListBottomSheetViewModel
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Built from location_bottom_sheet in onViewCreated; its state changes drive map scrolling
     * through setLocationListSheetCallback.
     */
    private lateinit var locationsheetBehavior: BottomSheetBehavior<LinearLayout>

    private lateinit var bottomAdapter: LocationListBottomSheetAdapter

    private var searchBar: SearchView? = null
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private val PERMISSIONS_REQUEST_LOCATION: Int = 1

    //scroll of the map view
    private var initialMapXPosition: Int = 0
    /**
     * Scroll offsets recorded once the map is ready; the collapsed sheet restores them and the
     * expanded sheet scrolls 300 px below the Y value.
     */
    private var initialMapYPosition: Int = 0

    //location listview expand/collapse
    private lateinit var expandView: LinearLayout

    //location list bottom sheet recyclerview
    private lateinit var locationListrecyclerView: RecyclerView
    private lateinit var scrollListener: RecyclerView.OnScrollListener
    private var isLastPage: Boolean = false
    /**
     * The LiveData instance loadNextPage already observes, compared by identity so a given
     * instance gets one paging observer.
     */
    private var pagedList: MutableLiveData<LocationListBottomSheet>? = null
    /**
     * True while a page request is in flight; set by loadMoreItems and resetLocationBottomSheet
     * and cleared by the paging observer, it stops duplicate requests.
     */
    private var isLoading: Boolean = false
    /**
     * Page index sent to loadMoreNearByLocations; reset to 0 for a new search and raised by one
     * before each request.
     */
    private var currentPage = 0
    /**
     * These four counts are refilled by getRecyclerViewDetails on every scroll state change and
     * read by the paging test.
     */
    var visibleItemCount: Int = 0
    var totalItemCount: Int = 0
    var firstVisibleItemPosition: Int = 0
    var lastVisibleItemPosition: Int = 0

    /**
     * the permissions required for this fragment
     */
    private var permissionsRequired = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * The location client is made here because onResume passes it to mapViewModel.update before
     * the map is ready.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setToolbarTitle("")
        setBackButton(false)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
        return inflater.inflate(R.layout.find_care_fragment_map, container, false)
    }

    override fun onAttach(context: Context) {
        // Clearing the shared selection on each attach lets onResume refresh locations and lets
        // filter-pill events through.
        MapViewModel.selectedPosition = 0
        super.onAttach(context)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The sheet starts expanded; the let block only performs the assignment.
        locationsheetBehavior = BottomSheetBehavior.from(requireView().findViewById(R.id.location_bottom_sheet))
        locationsheetBehavior.let { locationsheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED }
        mapViewModel = ViewModelProvider(requireActivity()).get(MapViewModel::class.java)

        searchBar = view.findViewById(R.id.mapSearchBar)
        mMapView = view.findViewById(R.id.location_map)
        // MapView needs onCreate with the saved state before getMapAsync is used later.
        mMapView.onCreate(savedInstanceState)

        try {
            // A failure here is only printed; setup carries on regardless.
            MapsInitializer.initialize(requireActivity().baseContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Everything else, including configureViews, waits on this permission path.
        checkPermissionsAndCofigureViews();

    }

    private fun configureLocationListBottomSheet() {
        expandView = this.requireView().findViewById(R.id.layout_expand)
        locationListrecyclerView = this.requireView().findViewById(R.id.locationList)

        expandView.setOnClickListener {
            toggleBottomSheet()
        }
    }

    private fun setLocationListSheetCallback() {
        locationsheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // Dragging and settling are passing states and change nothing.
                    BottomSheetBehavior.STATE_DRAGGING -> return
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        // Scrolls the map view's content 300 px past the Y offset recorded at
                        // setup, keeping the current X.
                        mMapView.scrollTo(mMapView.scrollX, initialMapYPosition + 300)
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        // Collapsed sheet peeks 70 px and the map returns to the recorded scroll
                        // position.
                        locationsheetBehavior.peekHeight = 70
                        mMapView.scrollTo(initialMapXPosition, initialMapYPosition)
                    }
                    // A hidden sheet is forced back to collapsed, so the list always stays
                    // reachable.
                    BottomSheetBehavior.STATE_HIDDEN -> locationsheetBehavior.state =
                        BottomSheetBehavior.STATE_COLLAPSED
                    BottomSheetBehavior.STATE_SETTLING -> return
                    else -> return
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    /**
     * expand or collapse the location list bottom sheet
     */
    private fun toggleBottomSheet() {
        // Any state other than expanded, such as collapsed or settling, expands on click.
        if (locationsheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            locationsheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            locationsheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Configures the views
     */
    private fun configureViews() {
        // The sheet callback is set before the observers below can change sheet state.
        setLocationListSheetCallback()
        val errorLayout = requireView().findViewById<LinearLayout>(R.id.error_layout)
        // The error view stays hidden until the location observer reports an empty result.
        errorLayout.visibility = View.GONE

        configureLocationListBottomSheet()
        configureSearchView()
        configureSearchClose()
        // Must run before configureDataViewModel: it seeds the location-list event with an empty
        // list that configureMap reads with !!.
        configureLocationListBottomDetach()
        configureDataViewModel()
        configureBottomDetachPills()
    }

    private fun configureDataViewModel() {
        // Stores this fragment's activity in a static field on MapViewModel.
        MapViewModel.activity = this.activity
        // A non-empty list hides the error and progress views and redraws the map; a null or empty
        // list shows the error view with the query instead.
        this.mapViewModel.mLocationList.observe(viewLifecycleOwner, Observer {
            if (it != null && it.isNotEmpty()) {
                val errorLayout = requireView().findViewById<LinearLayout>(R.id.error_layout)
                errorLayout.visibility = View.GONE

                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar1)
                progressBar.visibility = View.GONE
                locationListrecyclerView.visibility = View.VISIBLE
                configureMap(it)
            } else {
                val errorImage = requireView().findViewById<ImageView>(R.id.error_image)
                val layoutParams: ViewGroup.MarginLayoutParams =
                    errorImage.layoutParams as ViewGroup.MarginLayoutParams
                // Moves the error image up by 5 px.
                layoutParams.setMargins(0, -5, 0, 0);
                errorImage.layoutParams = layoutParams

                val errorLayout = requireView().findViewById<LinearLayout>(R.id.error_layout)
                errorLayout.visibility = View.VISIBLE
                val errorLocation = requireView().findViewById<TextView>(R.id.txtErrorName)
                // The query text follows a leading space.
                errorLocation.setText(" ${mapViewModel.queryString}")
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar1)
                progressBar.visibility = View.GONE
                // A tall peek height keeps the error content visible in the sheet.
                locationsheetBehavior.peekHeight = 850
                locationListrecyclerView.visibility = View.GONE
            }
        })
    }

    /**
     * Based on the result list it set the markers and moves the camera focus on the first marker
     */
    private fun configureMap(
        locationList: List<LatLng>
    ) {
        // The map is reached through the googleMap field set in configureInitialMap rather than
        // the callback argument.
        mMapView.getMapAsync { map ->
            googleMap.clear()
            mMapView.scrollTo(mMapView.scrollX, initialMapYPosition + 300)
            val cameraPosition =
                CameraPosition.Builder().target(locationList[0]).zoom(10f).build()
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            // Markers are drawn only when the bottom list LiveData holds a value, which
            // resetLocationBottomSheet always seeds.
            if (locationList.isNotEmpty() && mapViewModel?.mBottomLocationList != null && mapViewModel?.mBottomLocationList?.value != null) {
                setMapMarkers(locationList)
                // The nearby list is built only while the location-list event still holds the
                // empty list seeded at setup.
                if (locationListBottomViewModel.bottomEvent.value!!.isEmpty()) {
                    showNearByList()
                }
            }
        }
    }

    /**
     * configures the initial map view
     */
    private fun configureInitialMap() {
        // Without fine or coarse location the map is not set up; enabling the my-location layer
        // needs one of them.
        if (ActivityCompat.checkSelfPermission(
                QualeTraApplication.applicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                QualeTraApplication.applicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        mMapView.getMapAsync { map ->
            googleMap = map
            // Camera starts on the view model's current coordinates at zoom 10.
            val myLoc = LatLng(mapViewModel.currentLat, mapViewModel.currentlng)
            googleMap.isMyLocationEnabled = true
            // Captured before any sheet callback scrolls the view, giving the baseline those
            // callbacks return to.
            initialMapXPosition = mMapView.scrollX
            initialMapYPosition = mMapView.scrollY
            googleMap.uiSettings.isZoomControlsEnabled = true
            val cameraPosition = CameraPosition.Builder().target(myLoc).zoom(10f).build()
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            // Runs inside the callback so every observer sees googleMap already assigned.
            configureViews()
        }
    }

    /**
     * Adds markers on the googlemaps view based on the list
     */
    private fun setMapMarkers(locationList: List<LatLng>) {
        var markerOptions: MarkerOptions

        // Index 0 is the user's position; index i takes its title from the bottom list's entry
        // i-1. For three positions: "My location", then location[0].title, then location[1].title.
        for (i in locationList.indices) {
            markerOptions = MarkerOptions()
            markerOptions.position(locationList[i])
            if (i == 0) {
                markerOptions.title("My location")
            } else {
                markerOptions.title(mapViewModel.mBottomLocationList.value!!.location[i - 1].title)
            }
            // Each call opens that marker's info window; the map shows one at a time, so the last
            // marker's window stays open.
            googleMap.addMarker(markerOptions).showInfoWindow()
        }
    }

    /**
     * Shows the Nearby locations when the map view loads initially and after clearing the search bar
     */
    private fun showNearByList() {
        val locationList = mapViewModel.mBottomLocationList.value!!
        // Nothing is shown while the filter sheet flag is set or the list is empty.
        if (locationList.location.isNotEmpty() && !MapViewModel.flagFilterBottomSheetOpen) {
            searchBar!!.clearFocus()
            configureLocationRecyclerView(locationList)
        }
    }

    /**
     * Sets up the query listener of the search field
     */
    private fun configureSearchView() {
        // Shows the search field expanded instead of as an icon.
        searchBar?.isIconified = false
        searchBar?.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Clears the shared selection so filter events and onResume refreshes act for the
                // new search.
                MapViewModel.selectedPosition = 0
                // Empties the list, shows the progress bar and clears markers before the new
                // results arrive.
                resetLocationBottomSheet()
                mapViewModel.search(query)
                // Returning false leaves SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (MapViewModel.selectedPosition > 0)
                    newText.length
                // Clearing the text reloads nearby locations for the current coordinates with no
                // query.
                if (newText.isEmpty()) {
                    mapViewModel.getNearByLocations(null, mapViewModel.currentLat, mapViewModel.currentlng)
                }
                return false
            }
        })
    }

    /**
     * Called when the close button is clicked on the search field
     */
    private fun configureSearchClose() {
        searchBar?.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Hides the keyboard and drops focus before resetting the sheet and reloading
                // nearby locations.
                hideKeyboard(this@MapFragment)
                searchBar?.clearFocus()
                resetLocationBottomSheet()
                mapViewModel.getNearByLocations(null, mapViewModel.currentLat, mapViewModel.currentlng)
                // Returning true tells SearchView the listener has handled the close, overriding
                // its own clearing and dismissing.
                return true
            }
        })
    }

    /**
     * Observes the events of the filter pills
     */
    private fun configureBottomDetachPills() {
        // Activity-scoped, so events posted by the filter pills elsewhere arrive here.
        bottomViewModel = ViewModelProvider(requireActivity()).get(BottomSheetViewModel::class.java)
        bottomViewModel.bottomEvent.observe(this.viewLifecycleOwner, androidx.lifecycle.Observer { status ->
            searchBar?.clearFocus()
            // Pill events are ignored while a selection is set; a titled event applies that
            // filter, an untitled one clears the filter-open flag and redraws the filtered map.
            if (MapViewModel.selectedPosition <= 0) {
                if (status.title != null) {
                    mapViewModel.updateFilter(status)
                } else {
                    MapViewModel.flagFilterBottomSheetOpen = false
                    mapViewModel.updateFilterMap()
                }
            }
        })
    }

    /**
     * Observes the events of the location list bottom sheet
     */

    private fun configureLocationListBottomDetach() {
        locationListBottomViewModel =
            ViewModelProvider(requireActivity()).get(LocationListBottomSheetViewModel::class.java)
        // Seeded before observing, so the observer first receives this empty list and
        // configureMap's !! read finds a value.
        locationListBottomViewModel.bottomEvent.value = emptyList()
        locationListBottomViewModel.bottomEvent.observe(
            this.viewLifecycleOwner,
            androidx.lifecycle.Observer { status ->
                searchBar!!.clearFocus()
                MapViewModel.flagFilterBottomSheetOpen = false

            })
    }

    /**
     * Configures the location list view in the bottom sheet
     */

    private fun configureLocationRecyclerView(locationList: LocationListBottomSheet) {
        // A new adapter each time replaces any pages loaded earlier.
        bottomAdapter = LocationListBottomSheetAdapter(context)
        bottomAdapter.addAll(locationList.location)
        val layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        locationListrecyclerView.layoutManager = layoutManager
        locationListrecyclerView.adapter = bottomAdapter
        setRecyclerViewHeight(locationList)
        // Adds a scroll listener that requests more pages as the user nears the end.
        setRecyclerViewScrollListener()
    }

    /**
     * sets the LocationList Recyclerview height based on the data
     * @param data the list of locations that are displayed
     */
    private fun setRecyclerViewHeight(data: LocationListBottomSheet) {
        // 300 dp in pixels; at density 2.0 this is 600 px.
        val dpWidth = 300F
        val mDisplayMetrics = resources.displayMetrics
        val width = TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, mDisplayMetrics)
            .toInt()
        val layoutParams = locationListrecyclerView.layoutParams
        // Up to three locations wrap their content; more get the fixed 300 dp height and scroll.
        if (data.location.size <= 3) {
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        } else {
            layoutParams.height = width
        }
        locationListrecyclerView.layoutParams = layoutParams
    }

    /**
     * This set the scroll listener for pagination
     */

    private fun setRecyclerViewScrollListener() {
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                getRecyclerViewDetails()
                // Requests the next page when fewer than 10 items remain past the visible ones.
                // With 5 visible, first at 3 and 18 total, 5 + 3 + 10 = 18 >= 18, so it loads.
                if (!isLastPage() && !isLoading()) {
                    if (visibleItemCount + firstVisibleItemPosition + 10 >= totalItemCount
                        && firstVisibleItemPosition >= 0
                    ) {
                        loadMoreItems()
                    }
                }
                // The listener removes itself when the total count equals the last visible
                // position.
                if (totalItemCount == lastVisibleItemPosition) {
                    locationListrecyclerView.removeOnScrollListener(scrollListener)
                }
            }

            fun loadMoreItems() {
                isLoading = true
                // The page number rises before the request, so the first scroll load asks for page
                // 1.
                currentPage += 1
                loadNextPage()
            }

            fun isLastPage(): Boolean {
                return isLastPage
            }

            fun isLoading(): Boolean {
                return isLoading
            }
        }
        locationListrecyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * Gets the details of the RecyclerView to be called in scroll listeners
     */
    private fun getRecyclerViewDetails() {
        val layoutManager = locationListrecyclerView.layoutManager as LinearLayoutManager
        visibleItemCount = layoutManager.childCount
        totalItemCount = layoutManager.itemCount
        firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
    }

    /**
     * Loads the locations for the recycler view on pagination
     */
    private fun loadNextPage() {
        // One observer per list instance; resetLocationBottomSheet replaces the instance.
        if (pagedList !== mapViewModel.mBottomLocationList) {
            pagedList = mapViewModel.mBottomLocationList
            // LiveData hands its current value to a new observer; skipping it keeps old data from
            // being treated as a page reply.
            var skipCurrentValue = mapViewModel.mBottomLocationList.value != null
            mapViewModel.mBottomLocationList.observe(viewLifecycleOwner, Observer {
                if (skipCurrentValue) {
                    skipCurrentValue = false
                    return@Observer
                }
                // The adapter is updated only when the view model reports new locations.
                if (it.location.isNotEmpty() && mapViewModel.moreLocationCount > 0) {
                    bottomAdapter.update(it.location)
                }
                // A full page of 15 or more new locations means more may follow, so the loading
                // footer stays and paging stays open; a shorter page was the last.
                isLoading = false
                isLastPage = mapViewModel.moreLocationCount < 15
                if (isLastPage) bottomAdapter.removeLoadingFooter() else bottomAdapter.addLoadingFooter()
            })
        }
        // The request is sent on every call, whether or not a new observer was added.
        mapViewModel.loadMoreNearByLocations(mapViewModel.queryString, currentPage)
    }

    /**
     * Resets the Locationlist bottom sheet to default state
     */

    private fun resetLocationBottomSheet() {
        // A fresh LiveData replaces the old one; loadNextPage observes the new one.
        mapViewModel.mBottomLocationList = MutableLiveData()
        // Seeded with an empty array so configureMap and showNearByList read a non-null value.
        mapViewModel.mBottomLocationList.value = LocationListBottomSheet(
            arrayOf()
        )

        //Reset the recycler view result variables
        isLastPage = false
        // Loading stays true until the paging observer replies, so scrolling cannot request pages
        // during a reset.
        isLoading = true
        currentPage = 0
        firstVisibleItemPosition = 0
        lastVisibleItemPosition = 0
        visibleItemCount = 0
        totalItemCount = 0
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar1)
        progressBar.visibility = View.VISIBLE
        // The list keeps its space but is hidden while the progress bar shows; the location
        // observer makes it visible again.
        locationListrecyclerView.visibility = View.INVISIBLE
        if (this::googleMap.isInitialized) {
            googleMap.clear()
        }

        // Mid-height peek while the new results load.
        locationsheetBehavior.peekHeight = 450
    }

    private fun checkPermissionsAndCofigureViews() {
        // All three permissions, camera included, must be granted here; after a request the map
        // is set up once location is granted.
        if (ActivityCompat.checkSelfPermission(requireContext(), permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(requireContext(), permissionsRequired[1]) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(requireContext(), permissionsRequired[2]) == PackageManager.PERMISSION_GRANTED
        ) {
            configureInitialMap()
        } else {
            // The outcome comes back through onRequestPermissionsResult with this request code.
            requestPermissions(permissionsRequired, PERMISSIONS_REQUEST_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
            // The map needs the fine location permission, the second one requested
            if (grantResults.size > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted
                Logger.i("Permission has been granted by user")
                // configureInitialMap repeats its own fine or coarse location check before using
                // the map.
                configureInitialMap()
            } else {
                //Permission not granted
                Logger.i("Permission has been denied by user")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // DistanceHelper is set up with the current context and activity before its location
        // lookup on each resume.
        DistanceHelper.initialiseMembers(requireContext(),activity as AppCompatActivity)
        DistanceHelper.getCurrentLocationLatLng()

        if (MapViewModel.selectedPosition <= 0)
            // Locations refresh only when no item is selected.
            mapViewModel.update(fusedLocationClient)
        mMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets view model state when the fragment is destroyed; bottomViewModel is reset only if
        // configureBottomDetachPills ran, which needs the map to have been set up.
        mapViewModel.refreshState()
        if (this::bottomViewModel.isInitialized) {
            bottomViewModel.reset()
        }
        mMapView.onDestroy()
    }


    override fun onDetach() {
        super.onDetach()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Forwards low-memory events to the MapView.
        mMapView.onLowMemory()
    }

}
