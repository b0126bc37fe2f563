/*
 * Checks, against the stub server, that choosing another person after sign-in makes the web
 * session manager set up a background web session, and that logging out ends it. The library is
 * started and signed in first, because the person list and user context read later come from that
 * sign-in. Each phase then waits on the manager's queue through a listener flag before asserting,
 * so the checks see the finished queue and not work still in progress.
 */
package com.brivitra.patientengagement.core.mychartweb;

import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.core.ShadowLoadingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.api.shared.WPAPIPersonManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.BinaryUtil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class WebSessionManagerTest {

    @Test
    public void switchingPersonSetsUpTheBackgroundWebSessionAndSignOutEndsIt() throws Exception {
        LibraryTestSupport.startLibrary();
        LibraryTestSupport.signIn(LibraryTestSupport.showLoginScreen(), LibraryTestSupport.USER, LibraryTestSupport.PASSWORD);
        String user = AppSession.getUserContext().getUser().getIdentifier();
        // A one-element array lets the lambda below set a flag that the test thread reads and
        // later resets; a plain local boolean could not be assigned from inside the lambda.
        final boolean[] done = {false};
        WebSessionManager.IWebSessionEventListener listener = success -> done[0] = true;
        // an organization whose portal pages open by direct URL in the web session
        AppSession.put("keep_features2018", AuthenticateResponse.Available2018Features.MO_DIRECT_URL.getValue());

        // Index 1 picks the second entry in the person list, so the signed-in account must have at
        // least two people; this switch is what the test expects to queue the web session setup.
        WPAPIPersonManager.setCurrentPerson(RuntimeEnvironment.getApplication(), WPAPIPersonManager.getPersonList().get(1));
        // The listener ignores its success argument and only sets the flag, so the await ends on
        // completion whether the queued work succeeded or not; the assertions that follow are what
        // catch a failure.
        WebSessionManager.waitForQueueCompletion(listener);
        LibraryTestSupport.await(() -> done[0]);
        assertTrue(WebSessionManager.hasSessionSetUp());
        assertTrue(WebSessionManager.canUseDirectUrl(AppSession.getUserContext(), AppSession.getPatientContext(), false));
        assertTrue(WebSessionManager.getDebugStatusForManager(), WebSessionManager.getDebugStatusForManager().contains("Has Logout Request: Yes"));
        // The stub server's side is checked too, keyed by the user identifier read before the
        // switch, so client and server state must agree.
        assertTrue(stubs.server.CoreRoutes.hasWebSession(user));

        // Reset before logout so the second await waits for the logout work instead of passing at
        // once on the earlier true.
        done[0] = false;
        BinaryUtil.logout(RuntimeEnvironment.getApplication(), false, false);
        WebSessionManager.waitForQueueCompletion(listener);
        LibraryTestSupport.await(() -> done[0]);
        assertFalse(WebSessionManager.hasSessionSetUp());
        assertFalse(stubs.server.CoreRoutes.hasWebSession(user));
    }
}
