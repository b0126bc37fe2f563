package com.qualetra.onechartpatient.scenes.findcare

import android.view.View
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.fragments.BottomSheetFragment
import com.qualetra.onechartpatient.scenes.findcare.fragments.FindCareFilterFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class FindCareFilterTest : AppTest() {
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

    private fun tabs() = rows(list).first { it.findViewById<View>(R.id.findCareFilterButton) != null }

    private fun openFilters(): View {
        tabs().findViewById<View>(R.id.findCareFilterButton).performClick()
        idle()
        return sheet<FindCareFilterFragment>().requireView()
    }

    @Test
    fun filtersDoctorsByGenderAndSpecialty() {
        search("care")
        waitFor("all doctors") { rowsWith(list, "Doctors (18)").isNotEmpty() }

        val filters = openFilters()
        waitFor("the gender counts") { texts(filters).contains("Female (9)") }
        filters.findViewById<View>(R.id.filterBtnFemale).performClick()
        waitFor("women only") { rowsWith(list, "Doctors (9)").isNotEmpty() && rowsWith(list, "Liam  Johnson").isEmpty() }

        filters.findViewById<View>(R.id.btnFilterSelectSpecialty).performClick()
        idle()
        val options = sheet<BottomSheetFragment>().requireView().findViewById<RecyclerView>(R.id.filterList)
        assertEquals(listOf("Family Medicine (4)", "Internal Medicine (3)", "Pediatrics (2)"), rows(options).map { texts(it).single() })
        rowsWith(options, "Pediatrics (2)").single().performClick()
        waitFor("women in pediatrics") { rowsWith(list, "Doctors (2)").isNotEmpty() }
        waitFor("their cards") { rows(list).count { "Pediatrics" in texts(it) } == 2 && rowsWith(list, "Ava  Smith").isEmpty() }
    }

    @Test
    fun filtersLocationsByOneCampus() {
        search("campus")
        tabs().findViewById<TabLayout>(R.id.findCareTabLayout).getTabAt(1)!!.select()
        waitFor("all locations") { rowsWith(list, "Locations (18)").isNotEmpty() && rowsWith(list, "Millard Urgent Care").isNotEmpty() }

        openFilters().findViewById<View>(R.id.btnFilterSelectCampus).performClick()
        idle()
        val options = sheet<BottomSheetFragment>().requireView().findViewById<RecyclerView>(R.id.filterList)
        assertEquals(listOf("Bellevue Campus (4)", "Midtown Campus (7)", "West Campus (7)"), rows(options).map { texts(it).single() })
        rowsWith(options, "West Campus").single().performClick()
        waitFor("the west campus") { rowsWith(list, "Locations (7)").isNotEmpty() }
        // one campus at a time: choosing another replaces it
        rowsWith(options, "Bellevue Campus").single().performClick()
        waitFor("the Bellevue campus") { rowsWith(list, "Locations (4)").isNotEmpty() && rowsWith(list, "Papillion Pediatrics").isNotEmpty() }
    }
}
