package com.brivitra.patientengagement.core.mychartweb;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.core.ShadowLoadingWebView;
import com.brivitra.patientengagement.core.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class WebSessionManagerTest {

    @Test
    public void signInSetsUpTheBackgroundWebSessionAndSignOutEndsIt() throws Exception {
        TestSession session = new TestSession();
        Context context = RuntimeEnvironment.getApplication();
        final boolean[] done = {false};
        WebSessionManager.IWebSessionEventListener listener = success -> done[0] = true;

        WebSessionManager.onUserLogInSetUpSession(context, session.userContext, session.patientContext);
        WebSessionManager.waitForQueueCompletion(listener);
        TestSession.await(() -> done[0]);

        assertTrue(WebSessionManager.hasSessionSetUp());
        assertTrue(WebSessionManager.canUseDirectUrl(session.userContext, session.patientContext, false));
        assertTrue(WebSessionManager.getDebugStatusForManager(), WebSessionManager.getDebugStatusForManager().contains("Has Logout Request: Yes"));
        assertTrue(stubs.server.CoreRoutes.hasWebSession(session.user.getIdentifier()));

        done[0] = false;
        WebSessionManager.onUserLogoutCleanUpSession(context);
        WebSessionManager.waitForQueueCompletion(listener);
        TestSession.await(() -> done[0]);

        assertFalse(WebSessionManager.hasSessionSetUp());
        assertFalse(stubs.server.CoreRoutes.hasWebSession(session.user.getIdentifier()));
    }
}
