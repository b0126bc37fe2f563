/*
 * Checks that portal features start only when the signed-in patient's rights allow them, whether
 * they are reached from rows of the More tab or from direct SendTo calls. Each test signs in or
 * launches through AppTest and acts. It then inspects the next activity the application started,
 * the fragment on screen, the page loaded in the WebView, or the log. Screens hosted by other
 * components are started with ComponentHosts, and their content is awaited with waitFor rather
 * than asserted at once.
 */
package com.qualetra.onechartpatient.global

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.ComponentHosts
import com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.findText
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.fragments.RatingWebFragment
import com.qualetra.onechartpatient.global.fragments.WebFragment
import com.qualetra.onechartpatient.global.models.SendTo
import epic.mychart.android.library.api.shared.WPAPIActivity
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import com.brivitra.patientengagement.infectioncontrol.R as CovidR
import com.brivitra.patientengagement.todo.R as ToDoR

class SendToTest : AppTest() {
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call sees only what
     * was started after the previous one, and it returns null when nothing new started; the null
     * checks below rely on this.
     */
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun launchesPortalFeaturesThatThePortalAllows() {
        signIn()
        val more = openTab(R.id.moreFragment).requireView().findViewById<RecyclerView>(R.id.moreRecyclerView)
        // single() also fails the test unless exactly one More row has this text.
        rowsWith(more, "Test Results").single().performClick()
        // The expected component comes from the intent the portal library builds for the labs
        // link, so only the target screen is compared, not the extras.
        assertEquals(WPAPIActivity.makeIntentForActivity("epichttp://labs", activity).component, started()?.component)

        SendTo.message("M-1")
        assertNotNull(started())
        // letters are not among the patient's security points (stubs/data/library.json)
        SendTo.letters()
        assertNull(started())
        // Unlike message and letters, the after-visit summary needs the activity, and each of
        // these calls is checked by whether anything was started.
        SendTo.afterVisitSummary(activity, "A-1")
        assertNotNull(started())
    }

    /** Taps the More tab's row and returns the screen it started. */
    private fun openFromMore(row: String): Intent {
        // first() accepts several matching rows, and the !! fails the test when the click started
        // nothing.
        rowsWith(openTab(R.id.moreFragment).requireView().findViewById(R.id.moreRecyclerView), row).first().performClick()
        return started()!!
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    fun moreRowsOpenTheComponentsScreensWithThePatientsRecords() {
        signIn()
        // Each pair is a More row and a record its screen must show; every row gets a fresh host
        // started from the intent the row produced.
        for ((row, record) in listOf("Test Results" to "Lipid panel", "Education" to "Managing your diabetes")) {
            val host = ComponentHosts.start(openFromMore(row))
            waitFor(record) { findText(host.window.decorView, record) != null }
        }
        // Track My Health is checked only by the class of the intent it starts, without starting
        // that activity.
        assertEquals(TrackMyHealthActivity::class.java.name, openFromMore("Track My Health").component!!.className)
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    fun toDoShowsThePatientsTasksAndSavesTheirReminderSettings() {
        signIn()
        val list = ComponentHosts.start(openFromMore("To Do"))
        waitFor("the tasks") { findText(list.window.decorView, "Walk 30 minutes") != null }
        // The reminders item goes straight to the hosted fragment's menu handler, with no menu
        // view; ComponentHosts.next then returns the activity that this selection started.
        ComponentHosts.fragmentOf<Fragment>(list).onOptionsItemSelected(RoboMenuItem(ToDoR.id.wp_todo_menu_reminders))
        val settings = ComponentHosts.next(list).window.decorView
        // The settings load first, so the sound switch is toggled only once the loading view is
        // gone.
        waitFor("the settings") { settings.findViewById<View>(ToDoR.id.wp_todo_personalize_loading).visibility == View.GONE }
        settings.findViewById<CompoundButton>(ToDoR.id.wp_todo_personalize_sound).toggle()
        settings.findViewById<View>(ToDoR.id.wp_todo_personalize_save).performClick()
        // The toast is the only sign the test reads that the save finished.
        waitFor("the save") { ShadowToast.getTextOfLatestToast() == "Reminder settings saved." }
    }

    @Test
    fun covidStatusShowsThePatientsNameReadablyOnItsCard() {
        signIn()
        val status = ComponentHosts.start(openFromMore("COVID-19 Vaccine Status"))
        // Safe calls keep the condition false until the card view and its text exist.
        waitFor("the status") { status.findViewById<TextView>(CovidR.id.wp_covid_status_card_patient_name)?.text?.toString() == "Alex Rivera" }
        // Readable here means the name's text colour differs from the card's background colour
        // resource.
        assertNotEquals(ContextCompat.getColor(status, CovidR.color.wp_covid_background),
            status.findViewById<TextView>(CovidR.id.wp_covid_status_card_patient_name).currentTextColor)
    }

    @Test
    fun opensAPortalPageByItsMode() {
        signIn()
        val more = openTab(R.id.moreFragment).requireView().findViewById<RecyclerView>(R.id.moreRecyclerView)
        rowsWith(more, "Immunizations").single().performClick()
        idle()
        assertTrue(screen() is WebFragment)
        // The action bar title must equal the More row's text.
        assertEquals("Immunizations", activity.supportActionBar!!.title)
        // The page counts as loaded once the last URL the WebView loaded contains the web login
        // path with a token query.
        waitFor("the portal page") { shadowOf(find<WebView>(R.id.webView)).lastLoadedUrl?.contains("/MyChart/mobile/webLogin?token=") == true }
    }

    @Test
    fun showsTheProviderRatingsPage() {
        // Launches without signing in and navigates straight to the ratings page, passing the npi
        // argument.
        launch()
        (activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment) as NavHostFragment).navController
            .navigate(R.id.ratingWebFragment, bundleOf("npi" to "1200000001"))
        idle()
        assertTrue(screen() is RatingWebFragment)
        // The ratings page is loaded as HTML data rather than a URL, so the test reads
        // lastLoadData.
        val page = shadowOf(find<WebView>(R.id.webView)).lastLoadData.data
        // The npi passed to the navigation must appear in the page's rating questions div.
        assertTrue(page.contains("<div data-npi=\"1200000001\" class=\"px-rating-questions\">"))
    }

    @Test
    fun runsTheDiagnosticSearches() {
        launch()
        // Both searches only write their answers to the log, so the test waits until the joined
        // messages show a doctor's fields and a facet response.
        SendTo.testFindADoctorSearch()
        SendTo.testFindALocationFacets()
        waitFor("both answers in the log") {
            val logs = ShadowLog.getLogs().joinToString { it.msg }
            logs.contains("firstName=Ava, gender=F") && logs.contains("FindALocationFacetResponse(campus=")
        }
    }
}
