package com.qualetra.onechartpatient.scenes.findcare

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.fragments.ViewAllProvidersFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class FindDoctorHubTest : AppTest() {
    @Test
    fun offersImmediateCareWithItsHours() {
        signIn()
        val hub = openTab(R.id.finddoctorFragment).requireView()
        val actions = hub.findViewById<RecyclerView>(R.id.finddoctorRecyclerView)
        assertEquals(listOf("Find Immediate Care", "Schedule Appointment"), rows(actions).map { texts(it)[0] })

        rowsWith(actions, "Find Immediate Care").single().performClick()
        idle()
        val sheet = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.find_immediate_care_bottom_sheet)!!
        val cards = rows(sheet)
        assertEquals(listOf("Monday - Friday", "7:00 a.m. - 9:00 p.m.", "Saturday - Sunday", "9:00 a.m. - 5:00 p.m."),
            texts(cards[0]))
        assertEquals(listOf("On-Demand Video Visit", "Find Care Now"), cards.drop(1).map { texts(it)[1] })
    }

    @Test
    fun showsTheCareTeamFromPastVisits() {
        signIn()
        openTab(R.id.finddoctorFragment).requireView().findViewById<View>(R.id.finddcoctorViewAllBtn).performClick()
        idle()
        val team = (screen() as ViewAllProvidersFragment).requireView().findViewById<RecyclerView>(R.id.viewAllProviderRecyclerView)
        waitFor("the care team") { rows(team).size == 3 }
        assertEquals(listOf(listOf("My Care Team"), listOf("Ava Smith, MD", "Schedule Appointment", "Plan a visit with your provider"),
            listOf("Liam Johnson, MD", "Schedule Appointment", "Plan a visit with your provider")), rows(team).map { texts(it) })
    }
}
