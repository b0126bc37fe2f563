/*
 * End-to-end Robolectric tests of the signed-in screens, run through the shared AppTest base
 * against stub data. They check the home feature strip and dashboard, and that an unauthenticated
 * user is sent to login. They also check the More list, including its search, and the profile
 * tab's patient switch and logout. Home page menu entries start component activities: the care
 * team, with its scheduling link, and the linked accounts page, with its refresh polling. Another
 * test uses the hospital stay opened at sign-in. Activities the app starts are taken from the
 * shadow application's started-activity queue and then started, so each test can drive them.
 */
package com.qualetra.onechartpatient.scenes.home

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.ComponentHosts
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView.CommunityDataRefreshStatus
import com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.broadcasts
import com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.click
import com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.findText
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.fragments.BottomNavigationFragment
import com.qualetra.onechartpatient.scenes.login.fragments.LoginFragment
import com.qualetra.onechartpatient.scenes.proxy.fragments.UserListFragment
import epic.mychart.android.library.api.shared.WPAPIPersonManager
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity
import epic.mychart.android.library.webapp.Parameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import com.brivitra.patientengagement.homepage.R as HomePageR
import epic.mychart.android.library.R as LibraryR

class SignedInScreensTest : AppTest() {
    @Test
    fun homeShowsTheFeatureStripAndTheHealthFeed() {
        signIn()
        val home = tab()!!.requireView()
        // the features the portal allows this patient (stubs/data/library.json)
        assertEquals(listOf("Appointments", "COVID-19 Vaccine Status", "Messages", "Test Results"),
            rows(home.findViewById(R.id.home_action_item_recyclerView)).map { texts(it).single() }.sorted())
        // The dashboard layout holds exactly one child view.
        assertEquals(1, home.findViewById<FrameLayout>(R.id.new_home_dashboard_layout).childCount)
    }

    @Test
    fun unauthenticatedUsersGoToLogin() {
        // Launches without signing in, then navigates straight to the bottom navigation, which
        // must send the user to login.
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
        // Each row is represented by its first text.
        val all = rows(list).map { texts(it)[0] }
        // The first five entries are checked in order.
        assertEquals(listOf("Find Care", "Find Care Now", "On-Demand Video Visit", "Schedule Appointment", "Messages & Visits"), all.take(5))
        assertTrue(all.containsAll(listOf("My Record", "Account", "Switch Patient")))
        // no billing feature is allowed, so no Billing header
        assertTrue(all.none { it == "Billing" || it == "Log Out" || it == "Get Help" || it == "Find Immediate Care" })

        // The query is applied without submitting; the only rows left are "My Record" and "Medical
        // History".
        more.findViewById<SearchView>(R.id.moreSearchBar).setQuery("his", false)
        assertEquals(listOf("My Record", "Medical History"), rows(list).map { texts(it)[0] })
    }

    @Test
    fun profileShowsThePersonSwitchesAndLogsOut() {
        signIn()
        val profile = openTab(R.id.profileFragment).requireView()
        // The current person is the reference for the header name and nickname.
        val person = WPAPIPersonManager.getCurrentPerson()!!
        assertEquals(person.name, profile.findViewById<TextView>(R.id.profileImageHeader).text.toString())
        assertEquals(person.nickname, profile.findViewById<TextView>(R.id.profileImageNickname).text.toString())
        val menu = profile.findViewById<RecyclerView>(R.id.profileMenuRecyclerView)
        assertEquals(listOf("Switch Patient", "Account Settings", "Personalize", "Get Help", "Log Out"), rows(menu).map { texts(it)[0] })

        rowsWith(menu, "Switch Patient").single().performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("BottomUserListDialog") as UserListFragment
        val people = rows(sheet.requireView().findViewById(R.id.userProxyListRecyclerView))
        // Takes the first person whose name differs from the current one, so the sheet must list
        // at least two people.
        val other = people.first { texts(it).single() != person.name }
        val otherName = texts(other).single()
        other.performClick()
        idle()
        // The switch updates the current person and the profile header already on screen, without
        // reopening the tab.
        assertEquals(otherName, WPAPIPersonManager.getCurrentPerson()!!.name)
        assertEquals(otherName, profile.findViewById<TextView>(R.id.profileImageHeader).text.toString())

        rowsWith(menu, "Log Out").single().performClick()
        idle()
        assertTrue(screen() is LoginFragment)
    }

    /** Opens an entry of the home page's menu and returns the screen it started. */
    private fun openFromHomeMenu(entry: String): Intent {
        // Opens the menu from its header, then clicks the entry by its text.
        find<View>(HomePageR.id.wp_hmp_header_menu).performClick()
        click(find(HomePageR.id.wp_hmp_menu_entries), entry)
        // Returns the most recent intent queued on the shadow application, which is null if the
        // entry started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun homePageMenuOpensTheCareTeamComponent() {
        signIn()
        val careTeam = ComponentHosts.start(openFromHomeMenu("Care Team"))
        // The component loads its data asynchronously, so the test waits for a known provider's
        // name.
        waitFor("the care team") { findText(careTeam.window.decorView, "Maya Chen, MD") != null }
        // scheduling from a provider's popup opens the scheduling page for that provider
        click(careTeam.window.decorView, "Omar Haddad, MD")
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Request an appointment")
        val page = shadowOf(careTeam).nextStartedActivity
        // The scheduling intent carries its parameters as the "queryparameters" list, and exactly
        // one of them must be named providerId.
        assertEquals("P200", page.getParcelableArrayListExtra<Parameter>("queryparameters")!!.single { it.name == "providerId" }.value)
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    fun homeFeedOpensTheHospitalStayOnTheNowScreenWithTheStaysRecords() {
        signIn()
        // the home page found the stay in the feed and opened the Now screen for the context it gives
        val now = ComponentHosts.start(openedAtSignIn.first())
        val screen = now.window.decorView
        waitFor("the stay") { findText(screen, "Alex Rivera's hospital stay") != null }
        click(screen, "Test results")
        waitFor("the stay's results") { findText(screen, "Blood culture") != null }
        // Pops the results screen immediately, which returns to the Now screen.
        now.supportFragmentManager.popBackStackImmediate()
        waitFor("the Now screen") { findText(screen, "Your care team today") != null }
        click(screen, "Your care team today")
        waitFor("the stay's care team") { findText(screen, "Ravi Patel, MD") != null }
    }

    @Test
    fun linkedAccountsRefreshShowsTheOrganizationStillLoadingThenTheUnreachableOne() {
        signIn()
        // The status broadcasts are read later as a list of intents, with the newest one last.
        val statuses = broadcasts("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE")
        val intent = openFromHomeMenu("Linked Accounts")
        // The Linked Accounts entry must start the manage accounts activity.
        assertEquals(WebCommunityManageMyAccountsActivity::class.java.name, intent.component!!.className)
        // Registers the initializer that sets up the process lifecycle owner before the activity
        // is built.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val manage = Robolectric.buildActivity(WebCommunityManageMyAccountsActivity::class.java, intent).setup().get()
        val web = manage.findViewById<WebView>(LibraryR.id.WebView_WebView)
        // Waits until the web view has loaded a page, because the workflow URL below is handled by
        // the client that page set up.
        waitFor("the page") { shadowOf(web).lastLoadedUrl != null }
        // the page ends its workflow: the linked accounts refresh
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, StubServer.baseUrl() + "/MyChart/inside.asp?mode=communitymanage&moworkflow=completeandclose")
        // Reads the status extra from the newest broadcast each time it is called, so later checks
        // see fresh values.
        val status = { statuses.last().getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY") }
        waitFor("the first poll") { statuses.isNotEmpty() }
        // The first poll reports LOADING, and its dialog says the first organization has finished
        // updating.
        assertEquals(CommunityDataRefreshStatus.LOADING, status())
        assertEquals(activity.getString(LibraryR.string.wp_community_update_done, "Eastview Hospital"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // polled again while one is loading
        advance(5000)
        // The second poll reports ERROR, and its dialog names the organization that failed to
        // update.
        waitFor("the second poll") { status() == CommunityDataRefreshStatus.ERROR }
        assertEquals(activity.getString(LibraryR.string.wp_community_update_failed, "Riverview Hospital"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }
}
