/*
 * Robolectric tests of the find-doctor tab, built on the shared AppTest base: each test signs in,
 * opens the tab and compares list rows by their texts. They cover the immediate-care bottom sheet,
 * with and without published hours, and pull-to-refresh rebuilding the action rows. They also
 * cover the care team reached from the view-all button, for both the signed-in patient and a
 * patient switched to on the profile tab. Asynchronous loads are awaited with waitFor, and posted
 * work is run with idle or advance.
 */
package com.qualetra.onechartpatient.scenes.findcare

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.adapters.UniversalFeatureAdapter
import com.qualetra.onechartpatient.global.models.SendTo
import com.qualetra.onechartpatient.scenes.findcare.fragments.ViewAllProvidersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

class FindDoctorHubTest : AppTest() {
    @Test
    fun offersImmediateCareWithItsHours() {
        signIn()
        val hub = openTab(R.id.finddoctorFragment).requireView()
        val actions = hub.findViewById<RecyclerView>(R.id.finddoctorRecyclerView)
        // The hub lists exactly these two actions, compared by each row's first text.
        assertEquals(listOf("Find Immediate Care", "Schedule Appointment"), rows(actions).map { texts(it)[0] })

        rowsWith(actions, "Find Immediate Care").single().performClick()
        idle()
        // The click opens a bottom sheet dialog; its list holds the hours card first, followed by
        // the two option cards.
        val sheet = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.find_immediate_care_bottom_sheet)!!
        val cards = rows(sheet)
        assertEquals(listOf("Monday - Friday", "7:00 a.m. - 9:00 p.m.", "Saturday - Sunday", "9:00 a.m. - 5:00 p.m."),
            texts(cards[0]))
        // The option cards are compared by their second text.
        assertEquals(listOf("On-Demand Video Visit", "Find Care Now"), cards.drop(1).map { texts(it)[1] })
    }

    @Test
    fun offersImmediateCareWithoutHoursWhenNoneArePublished() {
        // Reads the current hours after fetching, so the finally block can publish them again and
        // later tests see the original value.
        val hours = FirebaseRemoteConfig.getInstance().apply { fetchAndActivate() }.getString("immediate_care_hours")
        FirebaseRemoteConfig.publish("immediate_care_hours", "")
        try {
            signIn()
            val actions = openTab(R.id.finddoctorFragment).requireView().findViewById<RecyclerView>(R.id.finddoctorRecyclerView)
            rowsWith(actions, "Find Immediate Care").single().performClick()
            idle()
            val sheet = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.find_immediate_care_bottom_sheet)!!
            // With empty hours there is no hours card, so the sheet holds only the two options.
            assertEquals(listOf("On-Demand Video Visit", "Find Care Now"), rows(sheet).map { texts(it)[1] })
        } finally {
            FirebaseRemoteConfig.publish("immediate_care_hours", hours)
        }
    }

    @Test
    fun pullToRefreshRebuildsTheRows() {
        signIn()
        val hub = openTab(R.id.finddoctorFragment).requireView()
        val actions = hub.findViewById<RecyclerView>(R.id.finddoctorRecyclerView)
        (actions.adapter as UniversalFeatureAdapter).update(listOf()) // rows gone stale: none
        // the user pulls the screen down
        val pull = hub.findViewById<SwipeRefreshLayout>(R.id.findDoctoPullToRefresh)
        // Every event shares one down time, so the four form a single gesture.
        val time = SystemClock.uptimeMillis()
        // Presses at y 100, drags down to 900, then releases there at x 300.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)
            .forEach { (action, y) -> pull.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 300f, y, 0)) }
        // the spinner settles; Robolectric runs its view animation but doesn't tell the view it ended
        advance(500)
        // Calls onAnimationEnd on the child at index 1 through reflection, so the layout completes
        // the refresh that the settled animation started.
        ReflectionHelpers.callInstanceMethod<Unit>(pull.getChildAt(1), "onAnimationEnd")
        assertFalse(pull.isRefreshing)
        // After the refresh, the two rows emptied above are back.
        assertEquals(listOf("Find Immediate Care", "Schedule Appointment"), rows(actions).map { texts(it)[0] })
    }

    @Test
    fun showsTheCareTeamFromPastVisits() {
        signIn()
        openTab(R.id.finddoctorFragment).requireView().findViewById<View>(R.id.finddcoctorViewAllBtn).performClick()
        idle()
        val team = (screen() as ViewAllProvidersFragment).requireView().findViewById<RecyclerView>(R.id.viewAllProviderRecyclerView)
        // The team loads asynchronously; three rows means the header plus two providers.
        waitFor("the care team") { rows(team).size == 3 }
        assertEquals(listOf(listOf("My Care Team"), listOf("Ava Smith, MD", "Schedule Appointment", "Plan a visit with your provider"),
            listOf("Liam Johnson, MD", "Schedule Appointment", "Plan a visit with your provider")), rows(team).map { texts(it) })
    }

    @Test
    fun showsTheChosenPatientsOwnCareTeamAndUpcomingVisits() {
        signIn()
        // Sam's record, chosen on the profile tab
        switchPatient("Sam Rivera")
        // Switching the patient must come before the tab opens, so the view-all list loads the
        // chosen patient's team.
        openTab(R.id.finddoctorFragment).requireView().findViewById<View>(R.id.finddcoctorViewAllBtn).performClick()
        idle()
        val team = (screen() as ViewAllProvidersFragment).requireView().findViewById<RecyclerView>(R.id.viewAllProviderRecyclerView)
        // Two rows means the header plus Sam's one provider.
        waitFor("Sam's care team") { rows(team).size == 2 }
        assertEquals(listOf("Emma Garcia, PA"), rows(team).drop(1).map { texts(it)[0] })

        // The upcoming visits are checked only through the log line that contains "name=Flu Shot".
        SendTo.testEpicUpcomingAppointments()
        waitFor("Sam's upcoming visit in the log") { ShadowLog.getLogs().any { it.msg.contains("name=Flu Shot") } }
    }
}
