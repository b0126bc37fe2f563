/*
 * Drives the find-care search to open a doctor's and a location's detail screens, and checks their
 * cards, dialing, weekly hours dialog and map link. search() signs in, opens the search on the
 * find-doctor tab, stores its result list in list and types the query; each test calls it before
 * touching list. Both detail screens are read through the doctor detail recycler view id. dialed()
 * reads the next intent the activity started, but only if it is a dial action.
 */
package com.qualetra.onechartpatient.scenes.findcare

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.fragments.DoctorDetailFragment
import com.qualetra.onechartpatient.scenes.findcare.fragments.LocationDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DetailTest : AppTest() {
    /**
     * Set only by search(); reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var list: RecyclerView

    private fun search(text: String) {
        signIn()
        // Clicking the search bar brings up the search list, which is looked up only after idle()
        // lets that happen.
        openTab(R.id.finddoctorFragment).requireView().findViewById<View>(R.id.searchBar).performClick()
        idle()
        list = tab()!!.requireView().findViewById(R.id.searchRecyclerView)
        // Passing false sets the text without submitting it, so results come from the text change;
        // advance(600) follows before any result is checked.
        tab()!!.requireView().findViewById<SearchView>(R.id.searchBar).setQuery(text, false)
        advance(600)
    }

    private fun detailRows() = rows(screen().requireView().findViewById(R.id.doctorDetailRecyclerView))

    /**
     * Returns null for any intent that is not a dial, so an assert on a number fails instead of
     * reading another intent's data.
     */
    private fun dialed(): String? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_DIAL }?.data?.toString()

    @Test
    fun showsADoctorsCardsAndCallsALocation() {
        search("liam")
        // The two spaces are part of the name as the list shows it, so the match needs them.
        waitFor("the doctor") { rowsWith(list, "Liam  Johnson, MD").isNotEmpty() }
        rowsWith(list, "Liam  Johnson, MD").first().performClick()
        idle()
        assertTrue(screen() is DoctorDetailFragment)
        // All texts of all cards are flattened into one list, so each expected text may be on any
        // card.
        val texts = detailRows().flatMap { texts(it) }
        listOf("Liam  Johnson, MD", "Cardiology", "Locations", "Midtown Heart Center", "Bellevue Heart Clinic", "Services",
            "Preventive Care", "Education", "Medical School", "University of Nebraska Medical Center 2001", "Insurance",
            "See the insurance plans we accept", "Patient Ratings").forEach { assertTrue("shows $it", it in texts) }

        // Two locations: the call button offers a choice of numbers.
        detailRows()[0].findViewById<View>(R.id.middleButton).performClick()
        idle()
        // Each dialog row holds a location's name and its number, in the order the doctor's
        // locations are listed.
        val numbers = rows(ShadowDialog.getLatestDialog().findViewById(R.id.dialogRecyclerView))
        assertEquals(listOf("Midtown Heart Center", "402-555-0101"), texts(numbers[0]))
        // Tapping the second row must dial the second location's number as a tel: URI.
        numbers[1].performClick()
        assertEquals("tel:402-555-0111", dialed())

        // The click goes to the item holding the view whose text is the second location's name,
        // which opens that location.
        itemOf(detailRows().firstNotNullOf { withText(it, "Bellevue Heart Clinic") }).performClick()
        idle()
        assertTrue(screen() is LocationDetailFragment)
        // The location's cards fill in after the screen opens, so their text is awaited.
        waitFor("the location") { detailRows().flatMap { texts(it) }.contains("Bellevue Heart Clinic") }
    }

    @Test
    fun showsALocationsHoursPhonesAndDirections() {
        search("sleep")
        // Only the row with the tab layout has it; tab index 1 switches the results to locations.
        rows(list).first { it.findViewById<TabLayout>(R.id.findCareTabLayout) != null }
            .findViewById<TabLayout>(R.id.findCareTabLayout).getTabAt(1)!!.select()
        waitFor("the location") { rowsWith(list, "Aksarben Sleep Center").isNotEmpty() }
        rowsWith(list, "Aksarben Sleep Center").single().performClick()
        idle()
        // Exactly seven cards are expected before their texts are read.
        waitFor("its cards") { detailRows().size == 7 }
        val texts = detailRows().flatMap { texts(it) }
        listOf("Aksarben Sleep Center", "Overview", "Communicate", "402-555-0116 (Appointments)", "402-555-0316 (Billing)",
            "Schedule an appointment", "Directions", "Park in the visitor lot. Enter through the main doors.",
            "6800 Mercy Rd, Omaha, NE 68106").forEach { assertTrue("shows $it", it in texts) }
        // No text may mention Fax or contain 0516.
        assertTrue(texts.none { it.contains("Fax") || it.contains("0516") })

        // The third card's time view opens the week's hours in a dialog.
        detailRows()[2].findViewById<View>(R.id.locationdetail_overview_time).performClick()
        idle()
        val week = rows(ShadowDialog.getLatestDialog().findViewById(R.id.dialogRecyclerView)).map { texts(it) }
        // The week starts on Sunday, so index 2 is Tuesday and index 5 is Friday; overnight hours
        // read as start then end, for example 08:00 PM - 06:00 AM.
        assertEquals(listOf("Sunday", "08:00 PM - 06:00 AM"), week[0])
        assertEquals(listOf("Tuesday", "Closed"), week[2])
        assertEquals(listOf("Friday", "08:00 PM - 06:00 AM"), week[5])

        // Tapping the labelled billing line dials the number alone, without its label.
        detailRows().firstNotNullOf { withText(it, "402-555-0316 (Billing)") }.performClick()
        assertEquals("tel:402-555-0316", dialed())

        // The address opens the maps app.
        val maps = ComponentName("com.google.android.apps.maps", "Maps")
        // A maps activity with a VIEW filter for the geo scheme is registered so the address
        // intent has a handler.
        shadowOf(activity.packageManager).addActivityIfNotPresent(maps)
        shadowOf(activity.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        itemOf(detailRows().firstNotNullOf { withText(it, "6800 Mercy Rd, Omaha, NE 68106") }).performClick()
        // The address is percent-encoded into a geo:0,0 query, with spaces as %20 and commas as
        // %2C.
        assertEquals("geo:0,0?q=6800%20Mercy%20Rd%2C%20Omaha%2C%20NE%2068106", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString())
    }
}
