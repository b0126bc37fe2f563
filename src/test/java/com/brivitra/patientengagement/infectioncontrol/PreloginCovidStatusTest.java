/*
 * Tests the COVID status-before-login feature from both ends. On the status screen, the preview
 * switch and the prompt banner are checked. On the login screen, the widget that shows the status
 * from a restricted access token is checked. Turning the feature on creates a PreloginCovidStatus
 * token, and turning it off removes it, so statusToken() is the shared state that the tests poll.
 * setUp signs in fresh for each test. The login screen test signs out and registers a new
 * authentication API before it builds the login activity.
 */
package com.brivitra.patientengagement.infectioncontrol;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.barcodedisplay.CovidOnboardingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.DeviceStateUtil;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.click;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.clickDialogButton;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.findText;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.openStatus;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.screen;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.statusToken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreloginCovidStatusTest {
    /**
     * The device-stored key that the banner's Dismiss sets to "1". It is read and cleared directly
     * to check and reset that choice.
     */
    private static final String ACTED_UPON = "CovidPreloginOnboardingActedUponKey#QUALETRA#WPR-1001";

    @Before
    public void setUp() throws Exception {
        CovidTestSupport.signIn();
    }

    @Test
    public void statusPreviewSwitchTurnsTheStatusBeforeLoginOnAndOff() {
        ComponentActivity host = openStatus(0);

        // While the feature is off, tapping the preview row starts the onboarding fragment in a
        // new host rather than flipping the switch.
        host.findViewById(R.id.wp_covid_status_enable_status_preview_container).performClick();
        assertTrue(ComponentHosts.fragmentOf(ComponentHosts.next(host)) instanceof CovidOnboardingFragment);
        click(screen(host), "Next");
        click(screen(host), "Turn on");
        // Creating the token is asynchronous, so the test waits for both the token and the checked
        // switch before it reads the toast.
        await(() -> statusToken() != null && host.findViewById(R.id.wp_covid_status_enable_status_preview_toggle) != null
                && ((SwitchCompat) host.findViewById(R.id.wp_covid_status_enable_status_preview_toggle)).isChecked());
        assertEquals("Your status will show before you log in.", ShadowToast.getTextOfLatestToast());

        // With the feature on, the same row asks for confirmation. The positive button removes the
        // token and unchecks the switch.
        host.findViewById(R.id.wp_covid_status_enable_status_preview_container).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(statusToken());
        assertEquals(false, ((SwitchCompat) host.findViewById(R.id.wp_covid_status_enable_status_preview_toggle)).isChecked());
    }

    @Test
    public void promptBannerDismissIsRememberedAndLearnMoreStartsOnboarding() {
        ComponentActivity host = openStatus(0);
        // Shown while the user has neither turned the feature on nor dismissed the banner.
        assertEquals(View.VISIBLE, host.findViewById(R.id.wp_covid_status_enable_prelogin_banner_holder).getVisibility());

        click(screen(host), "Dismiss");
        assertEquals("1", DeviceStateUtil.getDeviceStoredString(ACTED_UPON, false));
        assertEquals("You can turn this on later from COVID-19 status.", ShadowToast.getTextOfLatestToast());
        // A fresh status screen reads the stored flag and hides the banner.
        assertEquals(View.GONE, openStatus(0).findViewById(R.id.wp_covid_status_enable_prelogin_banner_holder).getVisibility());

        // Clearing the flag brings the banner back, so its Learn more link can be tested.
        DeviceStateUtil.removeDeviceStoredString(ACTED_UPON);
        ComponentActivity again = openStatus(0);
        click(screen(again), "Learn more");
        assertTrue(ComponentHosts.fragmentOf(ComponentHosts.next(again)) instanceof CovidOnboardingFragment);
    }

    /** The widget as the login screen shows it for the organization. */
    private static View showWidget(AppCompatActivity host) {
        // The same web server is passed for both server arguments, and this host is both the
        // activity and the lifecycle owner. The widget replaces the activity's whole content.
        View widget = CovidTestSupport.covid().makePreloginCovidStatusWidget(host, host, AppSession.getWebServer(), AppSession.getWebServer());
        host.setContentView(widget);
        return widget;
    }

    /** Turns the status before login on for the signed-in user, as the onboarding does. */
    private static void turnOn() {
        // Creates the token for patient 0 directly, without showing the onboarding screens. The
        // listener ignores the result, and the wait below is what confirms success.
        ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class)
                .createRestrictedAccessToken(null, CovidTestSupport.patient(0), IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, "alex",
                        new IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener() {
                            @Override public void onSuccess() { }
                            @Override public void onError(String message) { }
                        });
        await(() -> statusToken() != null);
    }

    @Test
    public void loginScreenWidgetShowsTheStatusWithDetailsAndQrCodes() {
        turnOn();
        // Signing out ends the session while the token stays stored, so the login screen can show
        // the status without a signed-in user.
        BinaryUtil.logout(RuntimeEnvironment.getApplication(), false, false);
        // the login screen of the new login, its organization card showing the status
        PreferenceStore.putString(MyChartManager.sPrefKeyPhoneBook, StubServer.baseUrl() + "/directory/orginfo.xml");
        // Registering a new authentication API, after pointing the phone book preference at the
        // directory, makes the login class below show the organization card.
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Authentication, new AuthenticationComponentAPI(true));
        AppCompatActivity host = (AppCompatActivity) Robolectric.buildActivity(ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class).getClassForLogin()).setup().get();
        // The status arrives asynchronously, so the test waits until its text shows anywhere in
        // the window.
        await(() -> findText(host.getWindow().getDecorView(), "Fully vaccinated") != null);
        View widget = host.getWindow().getDecorView();
        assertNotNull(findText(widget, "Name: Alex Rivera"));

        click(widget, "Show details");
        DialogFragment details = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("covidBottomSheet");
        View sheet = details.getDialog().findViewById(R.id.wp_covid_status_bottom_sheet_details);
        // One organization's data fails to load. Its row names the failure and shows no risk text.
        TextView unreachable = findText(sheet, "Data from Eastview Hospital could not be loaded.");
        assertNull(findText(sheet, "Low risk"));
        ((View) unreachable.getParent().getParent()).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("h2g_error"));

        // The details sheet is dismissed and the looper idled so that the QR codes sheet can be
        // opened from the widget.
        details.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(widget, "Show QR codes");
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("covidBarcodeBottomSheet"));
    }

    @Test
    public void widgetWithoutAValidTokenSaysSo() {
        // Without turnOn, no token exists, so the widget reports an invalid token instead of a
        // status.
        View noToken = showWidget(Robolectric.setupActivity(AppCompatActivity.class));
        await(() -> findText(noToken, "The token is no longer valid") != null);
    }
}
