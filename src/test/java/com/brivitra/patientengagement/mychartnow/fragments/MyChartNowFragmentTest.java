package com.brivitra.patientengagement.mychartnow.fragments;

import android.os.Looper;
import android.view.View;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.infectioncontrol.CovidHostActivity;
import com.brivitra.patientengagement.infectioncontrol.CovidTestSession;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.click;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyChartNowFragmentTest {

    /** Shows the Now widget screen the way the app does: the component API's fragment in the component host. */
    static CovidHostActivity openNow(CovidTestSession session) {
        session.patients.get(0).setNowContextId("BEDSIDE");
        IMyChartNowComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        CovidHostActivity host = Robolectric.setupActivity(CovidHostActivity.class);
        host.show(api.getMyChartNowWidgetFragment(session.patient(0)));
        await(() -> findText(host.findViewById(CovidHostActivity.CONTAINER), "Hi, Alex") != null);
        return host;
    }

    @Test
    public void widgetScreenShowsTheEncounterAndWelcomesOncePerEncounter() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openNow(session);
        View screen = host.findViewById(CovidHostActivity.CONTAINER);
        for (String text : Arrays.asList("Welcome to Qualetra Health 4 West.", "Watch the welcome video", "Your care team today", "Alex's hospital stay", "Test results", "Daily check-in")) {
            assertNotNull(text, findText(screen, text));
        }

        ShadowActivity.IntentForResult welcome = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MyChartNowWelcomePopupActivity.class.getName(), welcome.intent.getComponent().getClassName());
        MyChartNowWelcomePopupActivity popup = Robolectric.buildActivity(MyChartNowWelcomePopupActivity.class, welcome.intent).setup().get();
        assertNotNull(findText(popup.findViewById(android.R.id.content), "Use this screen to follow your stay"));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.videoButton).getVisibility());
        popup.findViewById(R.id.videoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.getSupportFragmentManager().getFragments().get(1) instanceof EmbeddedVideoFragment);
        popup.findViewById(R.id.doneButton).performClick();
        assertEquals(MyChartNowWelcomePopupActivity.RESULT_DONE, shadowOf(popup).getResultCode());
        shadowOf(host).receiveResult(welcome.intent, shadowOf(popup).getResultCode(), null);

        openNow(session);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void activitiesOpenThroughTheirDeepLinks() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = openNow(session);

        click(host.findViewById(CovidHostActivity.CONTAINER), "Test results");
        assertEquals("epichttp://clinical/testresults", session.deepLinks.calls("launchActivity").get(0).get(2));
        click(host.findViewById(CovidHostActivity.CONTAINER), "Your care team today");
        assertEquals("epichttp://careteam", session.deepLinks.calls("launchActivity").get(1).get(2));
    }
}
