package com.qualetra.onechartpatient.global

import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.fragments.RatingWebFragment
import com.qualetra.onechartpatient.global.fragments.WebFragment
import com.qualetra.onechartpatient.global.models.SendTo
import epic.mychart.android.library.api.shared.WPAPIActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class SendToTest : AppTest() {
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun launchesPortalFeaturesThatThePortalAllows() {
        signIn()
        val more = openTab(R.id.moreFragment).requireView().findViewById<RecyclerView>(R.id.moreRecyclerView)
        rowsWith(more, "Test Results").single().performClick()
        assertEquals(WPAPIActivity.makeIntentForActivity("epichttp://labs", activity).component, started()?.component)

        SendTo.message("M-1")
        assertNotNull(started())
        // letters are not among the patient's security points (stubs/data/library.json)
        SendTo.letters()
        assertNull(started())
        SendTo.afterVisitSummary(activity, "A-1")
        assertNotNull(started())
    }

    @Test
    fun opensAPortalPageByItsMode() {
        signIn()
        val more = openTab(R.id.moreFragment).requireView().findViewById<RecyclerView>(R.id.moreRecyclerView)
        rowsWith(more, "Immunizations").single().performClick()
        idle()
        assertTrue(screen() is WebFragment)
        assertEquals("Immunizations", activity.supportActionBar!!.title)
        waitFor("the portal page") { shadowOf(find<WebView>(R.id.webView)).lastLoadedUrl?.contains("/MyChart/mobile/webLogin?token=") == true }
    }

    @Test
    fun showsTheProviderRatingsPage() {
        launch()
        (activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment) as NavHostFragment).navController
            .navigate(R.id.ratingWebFragment, bundleOf("npi" to "1200000001"))
        idle()
        assertTrue(screen() is RatingWebFragment)
        val page = shadowOf(find<WebView>(R.id.webView)).lastLoadData.data
        assertTrue(page.contains("<div data-npi=\"1200000001\" class=\"px-rating-questions\">"))
    }

    @Test
    fun runsTheDiagnosticSearches() {
        launch()
        SendTo.testFindADoctorSearch()
        SendTo.testFindALocationFacets()
        waitFor("both answers in the log") {
            val logs = ShadowLog.getLogs().joinToString { it.msg }
            logs.contains("firstName=Ava, gender=F") && logs.contains("FindALocationFacetResponse(campus=")
        }
    }
}
