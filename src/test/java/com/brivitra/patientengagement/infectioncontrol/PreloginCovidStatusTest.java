package com.brivitra.patientengagement.infectioncontrol;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.infectioncontrol.barcodedisplay.CovidOnboardingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.click;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.clickDialogButton;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.findText;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.openStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreloginCovidStatusTest {

    private static View screen(CovidHostActivity host) {
        return host.findViewById(CovidHostActivity.CONTAINER);
    }

    @Test
    public void statusPreviewSwitchTurnsTheStatusBeforeLoginOnAndOff() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);

        host.findViewById(R.id.wp_covid_status_enable_status_preview_container).performClick();
        assertTrue(host.launched.get(0) instanceof CovidOnboardingFragment);
        click(screen(host), "Next");
        click(screen(host), "Turn on");
        await(() -> session.restrictedToken != null && host.findViewById(R.id.wp_covid_status_enable_status_preview_toggle) != null
                && ((SwitchCompat) host.findViewById(R.id.wp_covid_status_enable_status_preview_toggle)).isChecked());
        assertEquals("Your status will show before you log in.", ShadowToast.getTextOfLatestToast());

        host.findViewById(R.id.wp_covid_status_enable_status_preview_container).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(session.restrictedToken);
        assertEquals(false, ((SwitchCompat) host.findViewById(R.id.wp_covid_status_enable_status_preview_toggle)).isChecked());
    }

    @Test
    public void promptBannerDismissIsRememberedAndLearnMoreStartsOnboarding() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openStatus(session, 0);
        assertEquals(View.VISIBLE, host.findViewById(R.id.wp_covid_status_enable_prelogin_banner_holder).getVisibility());

        click(screen(host), "Dismiss");
        assertEquals("1", session.deviceStrings.get("CovidPreloginOnboardingActedUponKey#QUALETRA#WPR-1001"));
        assertEquals("You can turn this on later from COVID_ACTIVITY_TITLE.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, openStatus(session, 0).findViewById(R.id.wp_covid_status_enable_prelogin_banner_holder).getVisibility());

        session.deviceStrings.clear();
        CovidHostActivity again = openStatus(session, 0);
        click(screen(again), "Learn more");
        assertTrue(again.launched.get(0) instanceof CovidOnboardingFragment);
    }

    private static View showWidget(CovidHostActivity host, CovidTestSession session) {
        IInfectionControlComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        View widget = api.makePreloginCovidStatusWidget(host, host, null, session.organization);
        host.setContentView(widget);
        return widget;
    }

    /** Turns the status before login on for the signed-in user, as the onboarding does. */
    private static void turnOn(CovidTestSession session) {
        ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class)
                .createRestrictedAccessToken(null, session.patient(0), IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, "alex",
                        new IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener() {
                            @Override public void onSuccess() { }
                            @Override public void onError(String message) { }
                        });
        await(() -> session.restrictedToken != null);
    }

    @Test
    public void loginScreenWidgetShowsTheStatusWithDetailsAndQrCodes() throws Exception {
        CovidTestSession session = new CovidTestSession();
        turnOn(session);
        CovidHostActivity host = Robolectric.setupActivity(CovidHostActivity.class);
        View widget = showWidget(host, session);

        await(() -> findText(widget, "Fully vaccinated") != null);
        assertNotNull(findText(widget, "Name: Alex Rivera"));

        click(widget, "Show details");
        DialogFragment details = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("covidBottomSheet");
        View sheet = details.getDialog().findViewById(R.id.wp_covid_status_bottom_sheet_details);
        TextView unreachable = findText(sheet, "Data from Eastview Hospital could not be loaded.");
        assertNull(findText(sheet, "COVID_SCREENING_STATUS_LOW_RISK"));
        ((View) unreachable.getParent().getParent()).performClick();
        assertEquals(1, session.popups.calls("getH2gErrorPopup").size());

        details.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(widget, "Show QR codes");
        assertNotNull(host.getSupportFragmentManager().findFragmentByTag("covidBarcodeBottomSheet"));
    }

    @Test
    public void widgetShowsWhyItCannotShowTheStatus() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = Robolectric.setupActivity(CovidHostActivity.class);
        View noToken = showWidget(host, session);
        await(() -> findText(noToken, "The token is no longer valid") != null);

        turnOn(session);
        session.features.remove(SupportedFeature.PRELOGIN_COVID_STATUS);
        View lostAccess = showWidget(Robolectric.setupActivity(CovidHostActivity.class), session);
        await(() -> findText(lostAccess, "You no longer have access to this status.") != null);
        assertNull(session.restrictedToken);
    }
}
