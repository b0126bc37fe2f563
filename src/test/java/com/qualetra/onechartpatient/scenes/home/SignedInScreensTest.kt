package com.qualetra.onechartpatient.scenes.home

import android.widget.FrameLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.fragments.BottomNavigationFragment
import com.qualetra.onechartpatient.scenes.login.fragments.LoginFragment
import com.qualetra.onechartpatient.scenes.proxy.fragments.UserListFragment
import epic.mychart.android.library.api.shared.WPAPIPersonManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignedInScreensTest : AppTest() {
    @Test
    fun homeShowsTheFeatureStripAndTheHealthFeed() {
        signIn()
        val home = tab()!!.requireView()
        // the features the portal allows this patient (stubs/data/library.json)
        assertEquals(listOf("Appointments", "COVID-19 Vaccine Status", "Messages", "Test Results"),
            rows(home.findViewById(R.id.home_action_item_recyclerView)).map { texts(it).single() }.sorted())
        assertEquals(1, home.findViewById<FrameLayout>(R.id.new_home_dashboard_layout).childCount)
    }

    @Test
    fun unauthenticatedUsersGoToLogin() {
        launch()
        activity.findViewById<android.view.View>(R.id.mainNavHostFragment).let {
            (activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment) as androidx.navigation.fragment.NavHostFragment)
                .navController.navigate(R.id.bottomNavigationFragment)
        }
        idle()
        assertTrue(screen() is LoginFragment)
    }

    @Test
    fun moreListsFeaturesByCategoryAndSearches() {
        signIn()
        val more = openTab(R.id.moreFragment).requireView()
        val list = more.findViewById<RecyclerView>(R.id.moreRecyclerView)
        val all = rows(list).map { texts(it)[0] }
        assertEquals(listOf("Find Care", "Find Care Now", "On-Demand Video Visit", "Schedule Appointment", "Messages & Visits"), all.take(5))
        assertTrue(all.containsAll(listOf("My Record", "Account", "Switch Patient")))
        // no billing feature is allowed, so no Billing header
        assertTrue(all.none { it == "Billing" || it == "Log Out" || it == "Get Help" || it == "Find Immediate Care" })

        more.findViewById<SearchView>(R.id.moreSearchBar).setQuery("his", false)
        assertEquals(listOf("My Record", "Medical History"), rows(list).map { texts(it)[0] })
    }

    @Test
    fun profileShowsThePersonSwitchesAndLogsOut() {
        signIn()
        val profile = openTab(R.id.profileFragment).requireView()
        val person = WPAPIPersonManager.getCurrentPerson()!!
        assertEquals(person.name, profile.findViewById<TextView>(R.id.profileImageHeader).text.toString())
        assertEquals(person.nickname, profile.findViewById<TextView>(R.id.profileImageNickname).text.toString())
        val menu = profile.findViewById<RecyclerView>(R.id.profileMenuRecyclerView)
        assertEquals(listOf("Switch Patient", "Account Settings", "Personalize", "Get Help", "Log Out"), rows(menu).map { texts(it)[0] })

        rowsWith(menu, "Switch Patient").single().performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("BottomUserListDialog") as UserListFragment
        val people = rows(sheet.requireView().findViewById(R.id.userProxyListRecyclerView))
        val other = people.first { texts(it).single() != person.name }
        val otherName = texts(other).single()
        other.performClick()
        idle()
        assertEquals(otherName, WPAPIPersonManager.getCurrentPerson()!!.name)
        assertEquals(otherName, profile.findViewById<TextView>(R.id.profileImageHeader).text.toString())

        rowsWith(menu, "Log Out").single().performClick()
        idle()
        assertTrue(screen() is LoginFragment)
    }
}
