/*
 * Opens the appointments action on Home and checks the portal library's visit list and details. It
 * covers which patient's visits show, scheduling, canceling by cancellation type, the refresh
 * banner and matching times. openAppointments() runs after signing in and stores the launched list
 * activity in list, which rows() and openDetails() then read. Each step takes the next activity
 * the previous one started, launches it through AppointmentTestSupport and waits for the expected
 * text before acting.
 */
package com.qualetra.onechartpatient.scenes.home

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import epic.mychart.android.library.appointments.AppointmentTestSupport
import epic.mychart.android.library.appointments.AppointmentTestSupport.string
import epic.mychart.android.library.appointments.AppointmentTestSupport.tap
import epic.mychart.android.library.appointments.WebSchedulingActivity
import epic.mychart.android.library.springboard.FeatureWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import epic.mychart.android.library.R as LR

/** Home's "Appointments": the portal library's list of the patient's visits and their details. */
class AppointmentsTest : AppTest() {
    /**
     * Set by openAppointments(); rows() and openDetails() fail if it has not run.
     */
    private lateinit var list: Activity

    private fun rows(): RecyclerView = list.findViewById(LR.id.appointments_list_recycler_view)

    /** Opens Home's "Appointments" and waits for the visit. */
    private fun openAppointments(visit: String) {
        openTab(R.id.homeFragment)
        rowsWith(tab()!!.requireView().findViewById(R.id.home_action_item_recyclerView), "Appointments").single().performClick()
        // The Home action's intent is taken from the application and launched as the list
        // activity.
        list = AppointmentTestSupport.launch(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        AppointmentTestSupport.awaitText(rows(), visit)
    }

    /** Opens the details of the visit from its row. */
    private fun openDetails(visit: String): View {
        tap(rows(), visit)
        // The details activity is the next one the list started, and its content root is searched
        // for the visit.
        val root = AppointmentTestSupport.launch<Activity>(shadowOf(list).nextStartedActivity).findViewById<View>(android.R.id.content)
        AppointmentTestSupport.awaitText(root, visit)
        return root
    }

    @Test
    fun theListShowsTheVisitsOfThePatientChosenInProfile() {
        signIn()
        // The patient is switched before the list opens, so only that patient's visits may appear.
        switchPatient("Sam Rivera")
        openAppointments("Well Child Visit")
        assertFalse(AppointmentTestSupport.texts(rows()).contains("Arrival Check-In Visit"))
    }

    @Test
    fun theScheduleButtonOpensTheSchedulingPage() {
        signIn()
        openAppointments("Arrival Check-In Visit")
        list.findViewById<View>(LR.id.wp_appointment_schedule_bottom_button).performClick()
        val page = shadowOf(list).nextStartedActivity
        assertEquals(WebSchedulingActivity::class.java.name, page.component!!.className)
        // The scheduling page is chosen by its mode extra rather than by a separate activity.
        assertEquals("scheduling", page.getStringExtra(FeatureWebViewActivity.EXTRA_MODE))
    }

    @Test
    fun anUpcomingVisitIsCanceledFromItsRowByItsCancellationType() {
        signIn()
        openAppointments("Arrival Check-In Visit")
        // this visit is canceled by calling its department
        rowsWith(rows(), "Arrival Check-In Visit").first().findViewById<View>(LR.id.wp_apt_row_secondary_button).performClick()
        // The call-to-cancel message must name the visit's department.
        assertEquals(string(LR.string.wp_appointment_call_to_cancel_message, "Qualetra Family Medicine"), AppointmentTestSupport.lastDialogMessage())
        // this one directly
        tap(rows(), string(LR.string.wp_appointments_list_show_more))
        rowsWith(rows(), "Annual Physical").first().findViewById<View>(LR.id.wp_apt_row_secondary_button).performClick()
        // A visit cancelled directly starts an activity titled with the cancel string instead of
        // showing a message.
        assertEquals(string(LR.string.wp_appointment_cancel), AppointmentTestSupport.launch<Activity>(shadowOf(list).nextStartedActivity).title)
    }

    @Test
    fun theDetailsOfAVisitCanceledByPhoneOfferTheCall() {
        signIn()
        openAppointments("Arrival Check-In Visit")
        val details = openDetails("Arrival Check-In Visit")
        tap(details, string(LR.string.wp_appointment_change_title))
        // Option 1 of the change dialog leads to the same call message as the list row.
        AppointmentTestSupport.chooseInLastDialog(1)
        assertEquals(string(LR.string.wp_appointment_call_to_cancel_message, "Qualetra Family Medicine"), AppointmentTestSupport.lastDialogMessage())
    }

    @Test
    fun theRefreshBannerReadsOneSentence() {
        signIn()
        openAppointments("Arrival Check-In Visit")
        val banner = list.findViewById<TextView>(LR.id.wp_core_community_refresh_banner_text)
        // The wait uses only the end of the banner; the exact full text is then asserted.
        waitFor("the banner") { banner.text.endsWith("Tap to refresh.") }
        assertEquals("Some appointments from other organizations may be out of date. Tap to refresh.", banner.text.toString())
    }

    @Test
    fun aVisitShowsTheSameTimeInTheListAndOnItsDetails() {
        signIn()
        openAppointments("Arrival Check-In Visit")
        val listed = rowsWith(rows(), "Arrival Check-In Visit").first().findViewById<TextView>(LR.id.wp_apt_row_date).text.toString()
        val shown = texts(openDetails("Arrival Check-In Visit")).first { it.contains("Qualetra Family Medicine") }
        // the day and the time of day
        val at = Regex("([A-Z][a-z]{2} \\d{1,2}).*?(\\d{1,2}:\\d{2})\\W*([AP]M)")
        // drop(1) removes the whole match, so only the captured parts are compared.
        assertEquals(at.find(listed)!!.groupValues.drop(1), at.find(shown)!!.groupValues.drop(1))
    }
}
