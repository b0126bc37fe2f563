/*
 * Tests the MyChartNow widget screen as the app shows it: the component API's widget fragment
 * hosted in a component activity for the first patient in the bedside Now context. openNow waits
 * for the greeting so each test starts from a loaded screen. The first test follows the welcome
 * pop-up through its video and done buttons, returns its result to the host, and checks that
 * reopening shows no welcome. The second taps each card and checks which screen or deep link it
 * opens.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.os.Looper;
import android.view.View;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.infectioncontrol.CovidTestSupport;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;
import com.brivitra.patientengagement.testresults.fragments.TestResultsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.AppSession;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.click;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.findText;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.page;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class MyChartNowFragmentTest {

    @Before
    public void setUp() throws Exception {
        CovidTestSupport.signIn();
    }

    /** Shows the Now widget screen the way the app does: the component API's fragment in the component host. */
    static ComponentActivity openNow() {
        // Without a now-context id, the API would refuse the widget fragment, as the component API
        // test shows.
        AppSession.getPatientForIndex(0).setNowContextId("BEDSIDE");
        IMyChartNowComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        ComponentActivity host = ComponentHosts.start(api.getMyChartNowWidgetFragment(CovidTestSupport.patient(0)));
        // The greeting appears only after the screen loads, so callers get a fully built screen.
        await(() -> findText(screen(host), "Hi, Alex") != null);
        return host;
    }

    @Test
    public void widgetScreenShowsTheEncounterAndWelcomesOncePerEncounter() {
        ComponentActivity host = openNow();
        View screen = screen(host);
        for (String text : Arrays.asList("Welcome to Qualetra Health 4 West.", "Watch the welcome video", "Your care team today", "Alex Rivera's hospital stay", "Test results", "Daily check-in")) {
            // The text is passed as the assertion message so a failure names the missing card.
            assertNotNull(text, findText(screen, text));
        }

        // The welcome pop-up is launched for a result, so the host learns when it is dismissed.
        ShadowActivity.IntentForResult welcome = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MyChartNowWelcomePopupActivity.class.getName(), welcome.intent.getComponent().getClassName());
        // Robolectric does not start the launched activity, so the pop-up is built from the same
        // intent to check its contents.
        MyChartNowWelcomePopupActivity popup = Robolectric.buildActivity(MyChartNowWelcomePopupActivity.class, welcome.intent).setup().get();
        assertNotNull(findText(popup.findViewById(android.R.id.content), "Use this screen to follow your stay"));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.videoButton).getVisibility());
        popup.findViewById(R.id.videoButton).performClick();
        // The video fragment is added by a transaction, so the looper is idled first. It is
        // expected as the second fragment in the pop-up's manager.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.getSupportFragmentManager().getFragments().get(1) instanceof EmbeddedVideoFragment);
        popup.findViewById(R.id.doneButton).performClick();
        assertEquals(MyChartNowWelcomePopupActivity.RESULT_DONE, shadowOf(popup).getResultCode());
        // Returning the pop-up's result to the host records that the welcome was seen for this
        // encounter.
        shadowOf(host).receiveResult(welcome.intent, shadowOf(popup).getResultCode(), null);

        // Opening the screen again starts no activity for a result, so the welcome is shown once
        // per encounter.
        assertNull(shadowOf(openNow()).getNextStartedActivityForResult());
    }

    @Test
    public void careTeamAndTestResultsOpenTheirStayScreensOtherActivitiesTheirDeepLinks() {
        ComponentActivity host = openNow();

        click(screen(host), "Test results");
        assertTrue(ComponentHosts.fragmentOf(host) instanceof TestResultsFragment);
        // Popping the back stack returns to the widget screen before the next card is tried.
        host.getSupportFragmentManager().popBackStackImmediate();
        click(screen(host), "Your care team today");
        assertTrue(ComponentHosts.fragmentOf(host) instanceof ProviderListFragment);
        host.getSupportFragmentManager().popBackStackImmediate();
        // After returning, the screen is checked again for the card, which may not be present yet,
        // so the test waits for it.
        await(() -> findText(screen(host), "Daily check-in") != null);
        click(screen(host), "Daily check-in");
        // Other activities open as a plain activity with their deep-link page instead of a
        // fragment in the host.
        assertEquals("questionnaires", page(shadowOf(host).getNextStartedActivity()));
    }
}
