/*
 * Exercises the app's login screen under Robolectric against a stub server: sign-in,
 * expired-password change, idle timeout, the rotated session ticket, field validation,
 * remote-config alerts, the help and sign-up sheets, and guest pages. Each test drives the screen
 * through helpers inherited from AppTest, such as launch, signIn, waitFor, advance and idle. It
 * then checks views, started intents, the shown screen or tab, or the library's authentication
 * status. The alert tests publish a remote-config value and republish a disabled alert in a
 * finally block, so the change is undone even when an assertion fails.
 */
package com.qualetra.onechartpatient.scenes.login

import android.Manifest
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.qualetra.onechartpatient.AppTest
import epic.mychart.android.library.LibraryTestSupport
import epic.mychart.android.library.accountsettings.PasswordChangeActivity
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity
import epic.mychart.android.library.utilities.AppSession
import com.brivitra.patientengagement.core.utilities.EncryptionUtil
import epic.mychart.android.library.api.user.WPAPIUserManager
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.activities.AppContainerActivity
import epic.mychart.android.library.R as MyChartR
import com.qualetra.onechartpatient.global.fragments.BottomNavigationFragment
import com.qualetra.onechartpatient.global.fragments.WebFragment
import com.qualetra.onechartpatient.scenes.guest.fragments.GuestAccessFragment
import com.qualetra.onechartpatient.scenes.home.fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

class LoginTest : AppTest() {
    @Test
    fun signsInAndKeepsTheUsername() {
        // After a full sign-in and close, a fresh launch must prefill the username field with the
        // library's test user.
        signIn()
        assertTrue(tab() is HomeFragment)
        close()
        launch()
        assertEquals(LibraryTestSupport.USER, find<EditText>(R.id.usernameText).text.toString())
    }

    @Test
    fun anExpiredPasswordIsChangedAndTheUserStaysSignedIn() {
        launch()
        find<EditText>(R.id.usernameText).setText("casey")
        find<EditText>(R.id.passwordText).setText("expired2")
        find<Button>(R.id.loginButton).performClick()
        // The sign-in with an expired password should start the library's password-change screen
        // for a result, so the test polls until such a start is pending.
        waitFor("the password change") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Builds the password-change activity from the exact intent the login screen started, so
        // any extras it passed reach the screen under test.
        val change = Robolectric.buildActivity(PasswordChangeActivity::class.java, started).setup().get()
        change.findViewById<EditText>(MyChartR.id.wp_password_current).setText("expired2")
        change.findViewById<EditText>(MyChartR.id.wp_password_new).setText("renewed3")
        // The confirmation deliberately differs from the new password, to check that the mismatch
        // error appears before a second save with matching values.
        change.findViewById<EditText>(MyChartR.id.wp_password_confirm).setText("renewed4")
        change.findViewById<View>(MyChartR.id.wp_password_save).performClick()
        assertEquals("The new passwords do not match.", change.findViewById<TextView>(MyChartR.id.wp_password_error).text.toString())
        change.findViewById<EditText>(MyChartR.id.wp_password_confirm).setText("renewed3")
        change.findViewById<View>(MyChartR.id.wp_password_save).performClick()
        // The result is delivered back only after the tabs are showing, and the following
        // assertions check that it does not undo the sign-in.
        waitFor("the signed-in tabs") { screen() is BottomNavigationFragment && tab() != null }
        shadowOf(activity).receiveResult(started, shadowOf(change).resultCode, shadowOf(change).resultIntent)
        idle()
        assertTrue(screen() is BottomNavigationFragment)
        assertEquals(WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
    }

    @Test
    fun useOfTheAppsScreensKeepsTheSessionAliveUntilItIdlesOut() {
        signIn()
        // Worked timeline: a touch at 10 minutes resets the idle clock, so at 20 minutes (10 idle)
        // the user is still fully authenticated. At 26 minutes (16 idle) the user is signed out,
        // putting the idle limit somewhere between 10 and 16 minutes.
        advance(10 * 60_000L)
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        advance(10 * 60_000L)
        assertEquals(WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
        advance(6 * 60_000L)
        assertEquals(WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus())
    }

    @Test
    fun aTimeOutLeadsToTheAppsLoginAndFromThereToTheTabs() {
        signIn()
        // Sixteen idle minutes with no touch must restart the app's own container activity rather
        // than leave the library's screens up.
        advance(16 * 60_000L)
        assertEquals(AppContainerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        close()
        signIn()
        assertTrue(tab() is HomeFragment)
    }

    @Test
    fun theTicketTheServerRotatesIsKeptEncryptedAndSentOnTheNextCall() {
        // each of the sign-in's calls after the first sends the ticket the call before rotated
        signIn()
        // UUID.fromString throws on any text that is not a UUID, so this passes only when the
        // stored ticket decrypts to a well-formed UUID.
        assertNotNull(UUID.fromString(EncryptionUtil.decrypt(AppSession.getTicket())))
    }

    @Test
    fun shakesAnEmptyFieldAndShowsTheLibrarysError() {
        launch()
        // Clicking with both fields empty should start an animation on the username field instead
        // of sending a request.
        find<Button>(R.id.loginButton).performClick()
        assertNotNull(find<EditText>(R.id.usernameText).animation)

        find<EditText>(R.id.usernameText).setText(LibraryTestSupport.USER)
        find<EditText>(R.id.passwordText).setText("wrong")
        find<Button>(R.id.loginButton).performClick()
        // After a rejected password, the button must come back enabled with its original label
        // once the error toast shows.
        waitFor("the error") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(find<Button>(R.id.loginButton).isEnabled)
        assertEquals("Log In", find<Button>(R.id.loginButton).text.toString())
    }

    /**
     * Publishes one alert entry whose enabled flag is the argument; the message text is what the
     * next test expects to see on screen.
     */
    private fun alert(enabled: Boolean) = FirebaseRemoteConfig.publish("login_screen_alerts", """{"alerts":[{"backgroundColor":"#FFF3CD",
        "enabled":$enabled,"icon":{"name":"ic_alert","color":"#856404"},"message":{"text":"Portal maintenance tonight","color":"#856404"}}]}""")

    @Test
    fun showsTheAlertFromRemoteConfig() {
        alert(true)
        try {
            launch()
            assertEquals(View.VISIBLE, find<View>(R.id.login_alertMsg_view).visibility)
            assertEquals("Portal maintenance tonight", find<TextView>(R.id.error_alert_msg).text.toString())
        } finally {
            // Runs even if an assertion above fails, so the enabled alert is switched off again.
            alert(false)
        }
    }

    @Test
    fun opensWithoutAnAlertWhenRemoteConfigHasNone() {
        // An empty config value must still open the screen, with the alert view hidden.
        FirebaseRemoteConfig.publish("login_screen_alerts", "")
        try {
            launch()
            assertEquals(View.GONE, find<View>(R.id.login_alertMsg_view).visibility)
        } finally {
            alert(false)
        }
    }

    @Test
    fun offersHelpAndSignUpSheets() {
        // The permission is granted before launch so that the call button starts the dialer
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        launch()
        find<View>(R.id.getHelpText).performClick()
        val help = ShadowDialog.getLatestDialog() as BottomSheetDialog
        help.findViewById<View>(R.id.callSupportButton)!!.performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15555550100", dial.data.toString())

        find<View>(R.id.signUpOrActivateText).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.newAccountButton)!!.performClick()
        idle()
        assertTrue(screen() is WebFragment)
        // Sign-up opens the app's own web screen with the mobile flag in the query, and sets the
        // action bar title.
        assertEquals("https://portal.example/MyChart/signup?mobile=1", shadowOf(find<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("Request an Account", activity.supportActionBar!!.title)
    }

    @Test
    fun theHelpSheetsEmergencyButtonOpensTheDialerWithoutThePhonePermission() {
        launch()
        find<View>(R.id.getHelpText).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.emergencyButton)!!.performClick()
        // the permission request is started too; the dialer must be among the started screens
        val dial = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_DIAL }
        assertEquals("tel:911", dial?.data?.toString())
    }

    @Test
    fun theHelpAndSignUpSheetsOpenTheOrganizationsPagesFromThePortal() {
        launch()
        // Opens a sheet, taps one of its buttons, builds the library's web view activity from the
        // intent that was started, and waits for a URL to load. Each call consumes one started
        // intent.
        fun page(sheet: Int, button: Int): String {
            find<View>(sheet).performClick()
            (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(button)!!.performClick()
            val web = Robolectric.buildActivity(AccountManagementWebViewActivity::class.java, shadowOf(activity).nextStartedActivity)
                .setup().get().findViewById<WebView>(MyChartR.id.WebView_WebView)
            waitFor("the page") { shadowOf(web).lastLoadedUrl != null }
            return shadowOf(web).lastLoadedUrl
        }
        // The expected pages sit under the stub server's base URL, since they come from the portal
        // the stub serves.
        val portal = StubServer.baseUrl() + "/MyChart/"
        assertEquals(portal + "passwordrecovery", page(R.id.getHelpText, R.id.resetPassButton))
        assertEquals(portal + "usernamerecovery", page(R.id.getHelpText, R.id.forgotUserNameButton))
        assertEquals(portal + "signup", page(R.id.signUpOrActivateText, R.id.signUpButton))
    }

    @Test
    fun listsTheGuestPages() {
        launch()
        find<View>(R.id.guest_user_button).performClick()
        idle()
        assertTrue(screen() is GuestAccessFragment)
        val list = find<RecyclerView>(R.id.guest_access_recyclerView)
        // The expected titles are in alphabetical order, and the first text view of each row is
        // taken as its title.
        assertEquals(listOf("COVID-19 information", "Estimates", "ICU Tour", "Online Immediate Care", "Pay Your Bill", "Schedule Appointment"),
            rows(list).map { texts(it)[0] })
        // single() fails unless exactly one row contains the text, so a duplicate or missing entry
        // is caught here.
        rowsWith(list, "Pay Your Bill").single().performClick()
        idle()
        assertTrue(screen() is WebFragment)
        assertEquals("Billing", activity.supportActionBar!!.title)
        // The guest payment page must open in the app's web screen under the Billing title.
        assertEquals("https://www.patient-portal.example/MyChart/billing/guestpay/payasguest?&mobile=1",
            shadowOf(find<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }
}
