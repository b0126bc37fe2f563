/*
 * Checks the login screen as the library opens it with the new login enabled. setUp starts the
 * library and points the organization directory at the base it returns. It registers the
 * authentication API, resolves the login activity class from it and waits for both organization
 * cards to load. The tests cover a successful sign-in, a wrong password and a token-login link
 * delivered through the push-notification parameters.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    private ActivityController<? extends Activity> controller;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        String base = LibraryTestSupport.startLibrary();
        // The phone-book preference is set before the login screen starts, so the organization
        // list comes from the directory under the returned base.
        PreferenceStore.putString(MyChartManager.sPrefKeyPhoneBook, base + "/directory/orginfo.xml");
        // the library's start, with the new login turned on
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Authentication, new AuthenticationComponentAPI(true));
        // The activity class is resolved through the registered API, so the test opens whichever
        // screen that API chooses.
        Class<? extends Activity> loginClass = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class).getClassForLogin();
        controller = Robolectric.buildActivity(loginClass).setup();
        login = controller.get();
        ViewPager2 pager = login.findViewById(R.id.wp_org_pager);
        // The organization cards load asynchronously; the test waits for both cards and the login
        // button before anything runs.
        LibraryTestSupport.await(() -> pager.getAdapter().getItemCount() == 2 && login.findViewById(R.id.wp_login_button) != null);
    }

    private void signIn(String password) {
        ((EditText) login.findViewById(R.id.wp_login_username)).setText("alex");
        ((EditText) login.findViewById(R.id.wp_login_password)).setText(password);
        // Fills the two fields and presses the login button, as a user would.
        login.findViewById(R.id.wp_login_button).performClick();
    }

    @Test
    public void organizationCardsSignInAndOpenTheMainScreen() {
        assertEquals("OneChart", ((TextView) login.findViewById(R.id.wp_login_org_name)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.wp_org_indicator_dots).getVisibility());
        // The indicator shows one dot per organization card.
        assertEquals(2, ((android.view.ViewGroup) login.findViewById(R.id.wp_org_indicator_dots)).getChildCount());
        // a branded app signs in to its organizations only: no choosing others
        assertEquals(View.GONE, login.findViewById(R.id.wp_manage_organizations).getVisibility());

        signIn("onechart1");
        LibraryTestSupport.await(login::isFinishing);
        // A successful sign-in finishes the login screen and starts the main screen with
        // FLAG_ACTIVITY_CLEAR_TASK, so back cannot return to login.
        Intent main = shadowOf(login).getNextStartedActivity();
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAlert() {
        signIn("wrong");
        // A rejected sign-in shows an alert dialog, and the loading view is hidden again.
        LibraryTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("The username or password is not right.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.wp_loading_view).getVisibility());
    }

    @Test
    public void tokenLoginLinkSignsInSilently() {
        // The link is put into the push-notification parameters; a pause and resume makes the
        // login screen read it.
        PushNotificationManager.getInstance().setParameters(Collections.singletonMap("url",
                "onechart://tokenlogin?username=alex&authtoken=onechart1&orgid=QUALETRA&federatedlogout=false"));
        controller.pause().resume();
        LibraryTestSupport.await(login::isFinishing);
        // After the silent sign-in, the stored link is cleared.
        assertEquals(null, PushNotificationManager.getInstance().getMyChartUrl());
    }
}
