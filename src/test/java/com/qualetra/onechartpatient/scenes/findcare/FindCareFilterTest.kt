/*
 * Checks the find-care filter sheet: gender, specialty, campus and near-me choices narrow the
 * result counts shown in the tab titles. search() prepares the result list as in the other
 * find-care tests, tabs() finds the result row holding the filter button, and openFilters() clicks
 * that button and returns the sheet's view. sheet() finds a fragment of the given type among the
 * tab's sibling fragments. The near-me test installs a fixed geocoder and the fused location
 * shadow, so its results depend on a simulated device fix.
 */
package com.qualetra.onechartpatient.scenes.findcare

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.SearchView
import android.widget.Switch
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.ShadowFusedLocationProviderClient
import com.qualetra.onechartpatient.scenes.findcare.fragments.BottomSheetFragment
import com.qualetra.onechartpatient.scenes.findcare.fragments.FindCareFilterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

class FindCareFilterTest : AppTest() {
    /**
     * single() fails when no sheet of that type, or more than one, is attached.
     */
    private inline fun <reified T : Fragment> sheet(): T =
        tab()!!.parentFragmentManager.fragments.filterIsInstance<T>().single()

    private lateinit var list: RecyclerView

    private fun search(text: String) {
        signIn()
        openTab(R.id.finddoctorFragment).requireView().findViewById<View>(R.id.searchBar).performClick()
        idle()
        list = tab()!!.requireView().findViewById(R.id.searchRecyclerView)
        tab()!!.requireView().findViewById<SearchView>(R.id.searchBar).setQuery(text, false)
        advance(600)
    }

    /**
     * first() throws NoSuchElementException when no laid-out row holds the filter button.
     */
    private fun tabs() = rows(list).first { it.findViewById<View>(R.id.findCareFilterButton) != null }

    private fun openFilters(): View {
        tabs().findViewById<View>(R.id.findCareFilterButton).performClick()
        idle()
        // The returned view stays in use for later taps while the sheet is open.
        return sheet<FindCareFilterFragment>().requireView()
    }

    @Test
    fun filtersDoctorsByGenderAndSpecialty() {
        search("care")
        waitFor("all doctors") { rowsWith(list, "Doctors (18)").isNotEmpty() }

        val filters = openFilters()
        // The gender counts load after the sheet opens, so the button is tapped only once they
        // show.
        waitFor("the gender counts") { texts(filters).contains("Female (9)") }
        filters.findViewById<View>(R.id.filterBtnFemale).performClick()
        // Both the count and the absence of a male doctor are required, so a stale title cannot
        // pass.
        waitFor("women only") { rowsWith(list, "Doctors (9)").isNotEmpty() && rowsWith(list, "Liam  Johnson").isEmpty() }

        filters.findViewById<View>(R.id.btnFilterSelectSpecialty).performClick()
        idle()
        val options = sheet<BottomSheetFragment>().requireView().findViewById<RecyclerView>(R.id.filterList)
        // The specialty counts already reflect the female filter: 4 + 3 + 2 = 9, matching Female
        // (9).
        assertEquals(listOf("Family Medicine (4)", "Internal Medicine (3)", "Pediatrics (2)"), rows(options).map { texts(it).single() })
        rowsWith(options, "Pediatrics (2)").single().performClick()
        waitFor("women in pediatrics") { rowsWith(list, "Doctors (2)").isNotEmpty() }
        // Two cards must name Pediatrics and a doctor from outside the filter must be gone.
        waitFor("their cards") { rows(list).count { "Pediatrics" in texts(it) } == 2 && rowsWith(list, "Ava  Smith").isEmpty() }
    }

    @Test
    fun filtersLocationsByOneCampus() {
        search("campus")
        // Tab index 1 switches the results to locations.
        tabs().findViewById<TabLayout>(R.id.findCareTabLayout).getTabAt(1)!!.select()
        waitFor("all locations") { rowsWith(list, "Locations (18)").isNotEmpty() && rowsWith(list, "Millard Urgent Care").isNotEmpty() }

        openFilters().findViewById<View>(R.id.btnFilterSelectCampus).performClick()
        idle()
        val options = sheet<BottomSheetFragment>().requireView().findViewById<RecyclerView>(R.id.filterList)
        // Campus counts sum to the unfiltered total: 4 + 7 + 7 = 18.
        assertEquals(listOf("Bellevue Campus (4)", "Midtown Campus (7)", "West Campus (7)"), rows(options).map { texts(it).single() })
        // rowsWith matches part of a row's text, so the campus name without its count finds the
        // option.
        rowsWith(options, "West Campus").single().performClick()
        waitFor("the west campus") { rowsWith(list, "Locations (7)").isNotEmpty() }
        // one campus at a time: choosing another replaces it
        rowsWith(options, "Bellevue Campus").single().performClick()
        // Bellevue's count of 4 and a location from that campus confirm the replacement.
        waitFor("the Bellevue campus") { rowsWith(list, "Locations (4)").isNotEmpty() && rowsWith(list, "Papillion Pediatrics").isNotEmpty() }
    }

    /** The device's geocoder: every point is in Bellevue's zip code. */
    @Implements(Geocoder::class)
    class Geocoder68005 {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { postalCode = "68005" })
    }

    @Test
    @Config(shadows = [Geocoder68005::class, ShadowFusedLocationProviderClient::class], instrumentedPackages = ["com.google.android.gms.location"])
    fun filtersDoctorsNearTheDevice() {
        // the user has allowed location, and the device is in Bellevue
        val app = RuntimeEnvironment.getApplication()
        // Both fine and coarse location are granted before any screen asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix is stamped with the current time, so the fused shadow, which picks the newest
        // known fix, returns it.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.15
            longitude = -95.91
            time = System.currentTimeMillis()
        })
        search("care")
        waitFor("all doctors") { rowsWith(list, "Doctors (18)").isNotEmpty() }

        val nearMe = openFilters().findViewById<Switch>(R.id.switchNearMe)
        // The switch is marked pressed before the click, so it sees the same state a user's tap
        // gives it.
        nearMe.isPressed = true
        nearMe.performClick()
        // With the device placed in the geocoder's zip code, 16 of the 18 doctors remain.
        waitFor("the doctors within reach") { rowsWith(list, "Doctors (16)").isNotEmpty() }
        assertTrue(nearMe.isChecked)
    }
}
