/*
 * Tests the find-care search: result counts and paging, the input rules shown as toasts, and
 * specialty suggestions. openSearch() signs in, opens the search and keeps its list. type() sets
 * the query without submitting it and then calls advance(600), so it must follow openSearch().
 * tabTitles() collects the tab titles from all rows, which give the doctor and location counts.
 */
package com.qualetra.onechartpatient.scenes.findcare

import android.view.View
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class FindCareSearchTest : AppTest() {
    private lateinit var list: RecyclerView

    private fun openSearch() {
        signIn()
        openTab(R.id.finddoctorFragment).requireView().findViewById<View>(R.id.searchBar).performClick()
        idle()
        list = tab()!!.requireView().findViewById(R.id.searchRecyclerView)
    }

    private fun type(text: String) {
        tab()!!.requireView().findViewById<SearchView>(R.id.searchBar).setQuery(text, false)
        advance(600)
    }

    /**
     * Only texts starting with Doctors ( or Locations ( are kept, so card texts are ignored.
     */
    private fun tabTitles() = rows(list).flatMap { texts(it) }.filter { it.startsWith("Doctors (") || it.startsWith("Locations (") }

    @Test
    fun findsDoctorsAndLocationsAndPages() {
        openSearch()
        type("care")
        // The locations title ends with a space as shown, and the equality requires it.
        waitFor("counts in the tabs") { tabTitles() == listOf("Doctors (18)", "Locations (4) ") }
        waitFor("the first page") { rowsWith(list, ", MD").isNotEmpty() }
        // Laying out the whole first page reaches its end, which loads the second page.
        waitFor("the second page") { rowsWith(list, "Clark").isNotEmpty() }
        // Counting rows whose text ends in an MD, NP or PA credential gives 18, which matches
        // Doctors (18) only once both pages are laid out.
        assertEquals(18, rows(list).count { row -> texts(row).any { it.matches(Regex(".+, (MD|NP|PA)")) } })

        rows(list).first { it.findViewById<TabLayout>(R.id.findCareTabLayout) != null }
            .findViewById<TabLayout>(R.id.findCareTabLayout).getTabAt(1)!!.select()
        waitFor("location cards") { rowsWith(list, "Millard Urgent Care").isNotEmpty() }
    }

    @Test
    fun appliesTheInputRules() {
        openSearch()
        type("heart!")
        // A query with a character such as ! shows the special-character message.
        assertEquals(activity.getString(R.string.validationspecial), ShadowToast.getTextOfLatestToast())
        type("a".repeat(101))
        // 101 characters shows the 100-character message.
        assertEquals(activity.getString(R.string.validation100), ShadowToast.getTextOfLatestToast())
        type("abc")
        // A three-letter query shows the row with the did string.
        assertTrue(rowsWith(list, activity.getString(R.string.did)).isNotEmpty())
        type("zebra")
        // The no-results row repeats the query, and the doctors title reads 0.
        waitFor("the no-results row") { rowsWith(list, "zebra").isNotEmpty() && tabTitles().firstOrNull() == "Doctors (0)" }
    }

    @Test
    fun suggestsSpecialties() {
        openSearch()
        type("cardio")
        waitFor("a suggestion") { rowsWith(list, "Suggestions").isNotEmpty() }
        // Child 1 of the list is a nested RecyclerView of suggestions, and its first child is the
        // suggestion itself.
        val suggestion = (list.getChildAt(1) as RecyclerView).getChildAt(0)
        assertEquals("Cardiology", texts(suggestion).single())
        suggestion.performClick()
        // Choosing a suggestion searches like typing, so the same advance follows.
        advance(600)
        waitFor("cardiologists") { rowsWith(list, "Liam  Johnson").isNotEmpty() && rowsWith(list, "Ava  Smith").isEmpty() }
    }
}
