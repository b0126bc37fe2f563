/*
 * Drives sign-ins that stop for an extra step before finishing: terms to accept, or an expired
 * password to change. signInUntil starts the login, waits for the library to start its next screen
 * for a result, and builds that screen. returnResult then hands the finished screen's result back
 * to the login screen's activity, as the system would. The started field carries the intercepted
 * intent between the two calls, so each returnResult must follow its matching signInUntil.
 */
package epic.mychart.android.library;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The steps the sign-in may ask for before it finishes: terms and an expired password. */
@RunWith(RobolectricTestRunner.class)
public class SignInWorkflowTest {
    private LibraryTestSupport.LoginScreen screen;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.startLibrary();
        screen = LibraryTestSupport.showLoginScreen();
    }

    /**
     * Set by signInUntil and read by returnResult, which must pass receiveResult the same intent
     * the result answers.
     */
    private Intent started;

    /** Starts the sign-in and waits until it opens its next screen, which is shown and returned. */
    private <T extends Activity> T signInUntil(Class<T> screenClass, String username, String password) {
        WPAPIAuthentication.login(screen, username, password, 1);
        ShadowActivity host = Shadows.shadowOf(screen.requireActivity());
        // Peeking waits without consuming; the get below then removes the intent, so the next
        // signInUntil waits for a new one.
        LibraryTestSupport.await(() -> host.peekNextStartedActivityForResult() != null);
        started = host.getNextStartedActivityForResult().intent;
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        // The screen is built from the intercepted intent, as the system would start it, and
        // returned set up.
        return Robolectric.buildActivity(screenClass, started).setup().get();
    }

    /** Hands the finished screen's result back to the app's screen, as the system does. */
    private void returnResult(Activity finished) {
        // The screen must already be finishing, otherwise its result code and data are not final.
        assertTrue(finished.isFinishing());
        Shadows.shadowOf(screen.requireActivity()).receiveResult(started,
                Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
    }

    @Test
    public void termsMustBeAcceptedBeforeTheSignInFinishes() {
        TermsConditionsActivity terms = signInUntil(TermsConditionsActivity.class, "taylor", "terms1");
        // Backing out of the terms declines them, and the handed-back result reaches the login
        // screen as RESULT_CANCELED with TermsConditionsDeclined.
        terms.onBackPressed();
        returnResult(terms);
        // Index 0 holds this first attempt's result, because the screen's list started empty.
        assertEquals(Activity.RESULT_CANCELED, (int) screen.resultCodes.get(0));
        assertEquals(AuthenticationService.LoginResult.TermsConditionsDeclined, WPAPIAuthentication.getLoginResult(screen.lastResult()));

        terms = signInUntil(TermsConditionsActivity.class, "taylor", "terms1");
        terms.findViewById(R.id.wp_terms_accept).performClick();
        // Accepting lets the sign-in go on and report RESULT_OK to the login screen before the
        // terms screen's own result is handed back.
        assertEquals(Activity.RESULT_OK, screen.awaitResult());
        returnResult(terms);
        // Two results in all, the decline and the success: handing back the accepted screen's
        // result adds no third.
        assertEquals(2, screen.resultCodes.size());
        assertEquals(WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED, WPAPIUserManager.getAuthenticationStatus());
    }

    @Test
    public void anExpiredPasswordIsChangedBeforeTheSignInFinishes() {
        // The fields are filled with the current password and the new one twice, then saved.
        PasswordChangeActivity change = signInUntil(PasswordChangeActivity.class, "jordan", "expired1");
        ((EditText) change.findViewById(R.id.wp_password_current)).setText("expired1");
        ((EditText) change.findViewById(R.id.wp_password_new)).setText("renewed2");
        ((EditText) change.findViewById(R.id.wp_password_confirm)).setText("renewed2");
        change.findViewById(R.id.wp_password_save).performClick();

        assertEquals(Activity.RESULT_OK, screen.awaitResult());
        returnResult(change);
        // One result in all: handing back the password screen's result adds none.
        assertEquals(1, screen.resultCodes.size());
        WPAPIAuthentication.logout(screen.requireActivity());
        // Signing in again with the new password shows the change took effect on the server.
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(screen, "jordan", "renewed2"));
    }
}
