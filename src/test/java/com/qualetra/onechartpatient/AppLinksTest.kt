package com.qualetra.onechartpatient

import android.content.Intent
import android.net.Uri
import com.qualetra.onechartpatient.global.activities.AppContainerActivity
import epic.mychart.android.library.api.shared.WPAPIPersonManager
import epic.mychart.android.library.testresults.TestResultDetailActivity
import epic.mychart.android.library.webapp.Parameter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Links that open the app: tapped push notifications. */
class AppLinksTest : AppTest() {
    /** A link the system hands to the app: its manifest names the launcher for it. */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).also {
        assertEquals(AppContainerActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(it, 0)?.activityInfo?.name)
    }

    /** The screens started since the last call; the last one. */
    private fun started() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.lastOrNull()

    private fun query(intent: Intent) = intent.getParcelableArrayListExtra<Parameter>("queryparameters")!!.associate { it.name to it.value }

    @Test
    fun aTappedNotificationOpensItsFeatureAfterSignIn() {
        signIn(link("epicmychart://labdetail?orgid=QUALETRA&wprid=WPR-1001&id=R-1"))
        val detail = started()!!
        assertEquals(TestResultDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("R-1", query(detail)["id"])
    }

    @Test
    fun aTappedNotificationOpensAtOnceForItsPatientWhenSignedIn() {
        signIn()
        started()
        open(link("epicmychart://messagedetail?orgid=QUALETRA&wprid=WPR-1002&id=M-1"))
        assertEquals("M-1", query(started()!!)["messageid"])
        assertEquals("WPR-1002", WPAPIPersonManager.getCurrentPerson()!!.accountId)
        // a patient the user can't see: nothing opens and the patient stays
        open(link("epicmychart://messagedetail?orgid=QUALETRA&wprid=WPR-9999&id=M-2"))
        assertNull(started())
        assertEquals("WPR-1002", WPAPIPersonManager.getCurrentPerson()!!.accountId)
    }
}
