/*
 * Checks how links handed to the app are routed. Each link is first checked to resolve to
 * AppContainerActivity through the package manager. It is then delivered through AppTest's launch,
 * signIn or open, and the tests read the activities Robolectric recorded as started. Notification
 * links name a patient by wprid: a patient the user can see becomes current, while a patient
 * outside the user's list opens nothing and leaves the current patient as it was.
 */
package com.qualetra.onechartpatient

import android.content.Intent
import android.net.Uri
import com.qualetra.onechartpatient.global.activities.AppContainerActivity
import com.qualetra.onechartpatient.global.models.BranchHelper
import epic.mychart.android.library.api.shared.WPAPIActivity
import epic.mychart.android.library.api.shared.WPAPIPersonManager
import epic.mychart.android.library.testresults.TestResultDetailActivity
import epic.mychart.android.library.webapp.Parameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Links that open the app: tapped push notifications and Branch links (stand-in: BranchRoutes). */
class AppLinksTest : AppTest() {
    /** A link the system hands to the app: its manifest names the launcher for it. */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).also {
        // Fails at once, before anything launches, if the manifest does not route this URL to
        // AppContainerActivity.
        assertEquals(AppContainerActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(it, 0)?.activityInfo?.name)
    }

    /** The screens started since the last call; the last one. */
    private fun started() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.lastOrNull()

    /**
     * Turns the queryparameters extra into a name-to-value map. The !! makes a missing extra fail
     * the test, and for duplicate names the last pair wins.
     */
    private fun query(intent: Intent) = intent.getParcelableArrayListExtra<Parameter>("queryparameters")!!.associate { it.name to it.value }

    @Test
    fun aTappedNotificationOpensItsFeatureAfterSignIn() {
        signIn(link("epicmychart://labdetail?orgid=QUALETRA&wprid=WPR-1001&id=R-1"))
        // Sign-in can start several screens, so the link's screen is picked out of them by class
        // name.
        val detail = openedAtSignIn.first { it.component!!.className == TestResultDetailActivity::class.java.name }
        // The link's id parameter arrives under the same name, id.
        assertEquals("R-1", query(detail)["id"])
    }

    @Test
    fun aTappedNotificationOpensAtOnceForItsPatientWhenSignedIn() {
        signIn()
        // Drains the activities that sign-in started, so the next started() sees only what the
        // link opens.
        started()
        open(link("epicmychart://messagedetail?orgid=QUALETRA&wprid=WPR-1002&id=M-1"))
        // For a message link the same id arrives as messageid, and the current person switches to
        // the link's wprid.
        assertEquals("M-1", query(started()!!)["messageid"])
        assertEquals("WPR-1002", WPAPIPersonManager.getCurrentPerson()!!.accountId)
        // a patient the user can't see: nothing opens and the patient stays
        open(link("epicmychart://messagedetail?orgid=QUALETRA&wprid=WPR-9999&id=M-2"))
        // started() is null when no activity has started since the previous drain.
        assertNull(started())
        assertEquals("WPR-1002", WPAPIPersonManager.getCurrentPerson()!!.accountId)
    }

    @Test
    fun aVideoVisitLinkOpensTheVisitsECheckIn() {
        signIn()
        started()
        open(link("https://onechart.app.link/video-visit-2002"))
        // The link is resolved through Branch's server, so the test waits for the loading snackbar
        // before looking for the started screen.
        waitFor("the loading snackbar") { BranchHelper.branchListener?.snackbar?.isShown == true }
        val checkIn = started()!!
        // Compares only the component, against the intent WPAPIActivity builds for e-check-in of
        // that CSN, not the extras.
        assertEquals(WPAPIActivity.makeIntentForActivity(WPAPIActivity.ECheckIn("2002", false), activity)!!.component, checkIn.component)
        // The visit's CSN reaches the check-in screen as the csn parameter.
        assertEquals("2002", query(checkIn)["csn"])
    }

    @Test
    fun anICUTourLinkOpensTheTourAndAnUnknownLinkFails() {
        // launch rather than signIn: this link is followed without signing in.
        launch(link("https://onechart.app.link/icu-tour"))
        // Success means an activity was started with the tour's page as its data URI.
        waitFor("the tour") { started()?.data?.toString() == "https://content.icu-tour.example/icu/" }
        open(link("https://onechart.app.link/no-such-link"))
        // The unknown link is checked through the logged failure message, not through a started
        // screen.
        waitFor("the failure") { ShadowLog.getLogs().any { it.msg.contains("Dynamic link failure") } }
    }
}
