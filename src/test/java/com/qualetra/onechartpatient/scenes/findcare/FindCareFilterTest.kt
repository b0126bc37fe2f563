package com.qualetra.onechartpatient.scenes.findcare

import android.view.View
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.fragments.BottomSheetFragment
import com.qualetra.onechartpatient.scenes.findcare.fragments.FindCareFilterFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class FindCareFilterTest : AppTest() {
    private inline fun <reified T : Fragment> sheet(): T =
        tab()!!.parentFragmentManager.fragments.filterIsInstance<T>().single()

    @Test
    fun filtersDoctorsByGenderAndSpecialty() {
        signIn()
        openTab(R.id.finddoctorFragment).requireView().findViewById<View>(R.id.searchBar).performClick()
        idle()
        val list = tab()!!.requireView().findViewById<RecyclerView>(R.id.searchRecyclerView)
        tab()!!.requireView().findViewById<SearchView>(R.id.searchBar).setQuery("care", false)
        advance(600)
        waitFor("all doctors") { rowsWith(list, "Doctors (18)").isNotEmpty() }

        rows(list).first { it.findViewById<View>(R.id.findCareFilterButton) != null }.findViewById<View>(R.id.findCareFilterButton).performClick()
        idle()
        val filters = sheet<FindCareFilterFragment>().requireView()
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
}
