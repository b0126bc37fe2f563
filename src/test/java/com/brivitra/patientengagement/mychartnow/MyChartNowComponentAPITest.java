package com.brivitra.patientengagement.mychartnow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.CovidHostActivity;
import com.brivitra.patientengagement.infectioncontrol.CovidTestSession;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.click;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSession.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyChartNowComponentAPITest {

    private static IMyChartNowComponentAPI api() {
        return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
    }

    private static PatientContext inEncounter(CovidTestSession session) {
        session.patients.get(0).setNowContextId("BEDSIDE");
        return session.patient(0);
    }

    /** The activities' descriptors, or the error's message id. */
    private static Object loadActivities(PatientContext patient) {
        Object[] loaded = {null};
        api().getMyChartNowActivities(patient, new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
            @Override public void myChartNowActivitiesLoaded(List<String> activities) { loaded[0] = activities; }
            @Override public void myChartNowActivitiesError(int errorMessageId) { loaded[0] = errorMessageId; }
        });
        await(() -> loaded[0] != null);
        return loaded[0];
    }

    @Test
    public void accessNeedsAPatientInANowContext() throws Exception {
        CovidTestSession session = new CovidTestSession();
        assertEquals(ComponentAccessResult.NOT_AUTHENTICATED, api().hasAccessForMyChartNow(null));
        assertEquals(ComponentAccessResult.MISSING_SECURITY, api().hasAccessForMyChartNow(session.patient(0)));
        assertNull(api().getMyChartNowWidgetFragment(session.patient(0)));
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api().hasAccessForMyChartNow(inEncounter(session)));
        assertTrue(api().getMyChartNowClassicFragment(session.patient(0)) instanceof MyChartNowFragment);
    }

    @Test
    public void activitiesAreCachedPerPatientUntilThePatientChanges() throws Exception {
        CovidTestSession session = new CovidTestSession();
        PatientContext patient = inEncounter(session);
        api().onPatientContextChanged();
        assertEquals(Arrays.asList("WB_ONBOARDINGVIDEO", "WB_CARETEAM", "WB_RESULTS", "WB_QUESTIONNAIRES"), loadActivities(patient));

        session.patients.get(0).url = StubServer.baseUrl() + "/Elsewhere/";
        session.missingSecurityPoints.add("LABS");
        assertEquals(Arrays.asList("WB_ONBOARDINGVIDEO", "WB_CARETEAM", "WB_QUESTIONNAIRES"), loadActivities(patient));

        api().onPatientContextChanged();
        assertEquals(R.string.wp_mychartnow_bedside_error, loadActivities(patient));
    }

    @Test
    public void pushParametersBecomeADeepLinkForSupportedModes() throws Exception {
        new CovidTestSession();
        Map<String, String> push = new HashMap<>();
        push.put("mode", "wb_questionnaires");
        push.put("redirecturi", "epichttp://questionnaire?id=DAILY");
        assertEquals("epichttp://questionnaire?id=DAILY", api().getMyChartNowDeepLinkURL(push));
        assertEquals("epichttp://questionnaire?id=DAILY", api().getMyChartNowDeepLinkIntent(RuntimeEnvironment.getApplication(), push).getDataString());

        push.remove("redirecturi");
        push.put("mode", "telehealth");
        push.put("csn", "CSN-88001");
        assertEquals("epichttp://fdiredirect?csn=CSN-88001", api().getMyChartNowDeepLinkURL(push));
        push.put("mode", "billing");
        push.put("redirecturi", "epichttp://billing");
        assertNull(api().getMyChartNowDeepLinkURL(push));
    }

    @Test
    public void fullscreenScreenOpensThePushedActivityWithoutTheWelcome() throws Exception {
        CovidTestSession session = new CovidTestSession();
        CovidHostActivity host = Robolectric.setupActivity(CovidHostActivity.class);
        host.show(api().getMyChartNowFullscreenFragment(inEncounter(session), "epichttp://questionnaire?id=DAILY", false));
        await(() -> findText(host.findViewById(CovidHostActivity.CONTAINER), "Daily check-in") != null);

        assertEquals(Boolean.FALSE, host.toolBarVisible);
        assertEquals("epichttp://questionnaire?id=DAILY", shadowOf(host).getNextStartedActivityForResult().intent.getDataString());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertTrue(api().getMyChartNowHasShownForCurrPatient());
    }

    /** A screen of another component that offers the switcher, as test results and care team do. */
    public static class SwitchingFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener {
        final List<MyChartNowSwitcherContext> switches = new ArrayList<>();
        IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(getContext());
            frame.setId(View.generateViewId());
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            getChildFragmentManager().beginTransaction().replace(view.getId(), switcher.getFragment()).commitNow();
        }

        @Override
        public void onSwitchContext(MyChartNowSwitcherContext context) {
            switches.add(context);
        }
    }

    @Test
    public void switcherStartsOnTheEncounterAndTellsTheScreenOfEachSwitch() throws Exception {
        CovidTestSession session = new CovidTestSession();
        loadActivities(inEncounter(session));
        EncounterContext encounter = ContextProvider.get().getContext(session.organization, session.user, session.patients.get(0), "CSN-88001");
        assertNull(api().getMyChartNowSwitcherFragment(encounter, "WB_UNKNOWN"));

        SwitchingFragment screen = new SwitchingFragment();
        screen.switcher = api().getMyChartNowSwitcherFragment(encounter, "WB_RESULTS");
        assertEquals(MyChartNowSwitcherContext.Encounter, screen.switcher.getCurrentContext());
        CovidHostActivity host = Robolectric.setupActivity(CovidHostActivity.class);
        host.show(screen);
        click(screen.getView(), "All");
        assertEquals(Arrays.asList(MyChartNowSwitcherContext.Patient), screen.switches);
        assertEquals(MyChartNowSwitcherContext.Patient, screen.switcher.getCurrentContext());
    }

    @Test
    public void homeFeedGetsTheContextsTheirLooksAndActivityTitles() throws Exception {
        CovidTestSession session = new CovidTestSession();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList("BEDSIDE"), api().getMyChartNowAvailableContexts());
        assertEquals(R.drawable.wp_mychartnow_bedside_icon, api().getMyChartNowIcon("BEDSIDE"));
        assertEquals(0, api().getMyChartNowIcon("ED"));
        assertEquals("More for your stay", api().getMyChartNowOtherActivityListTitle(context, "BEDSIDE").toString());
        assertNotNull(api().getMyChartNowItemFeedTheme("BEDSIDE"));

        PatientContext patient = inEncounter(session);
        assertEquals("Daily check-in", title(context, patient, "WB_QUESTIONNAIRES"));
        assertEquals("Test results", title(context, patient, "WB_RESULTS"));
        assertNull(title(context, patient, "WB_UNKNOWN"));
    }

    private static String title(Context context, PatientContext patient, String activity) {
        String[] title = {"none"};
        api().getTitleForMyChartNowActivity(context, patient, activity, t -> title[0] = t);
        await(() -> !"none".equals(title[0]));
        return title[0];
    }

    @Test
    public void badgeInvalidationIsBroadcastWithTheEncounterAndActivity() throws Exception {
        CovidTestSession session = new CovidTestSession();
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED"));
        loadActivities(inEncounter(session));
        EncounterContext encounter = ContextProvider.get().getContext(session.organization, session.user, session.patients.get(0), "CSN-88001");

        api().invalidateFeatureBadge(context, encounter, "WB_RESULTS");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WB_RESULTS", received.get(0).getStringExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY"));
        assertEquals(encounter, received.get(0).getParcelableExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER"));
    }

    @Test
    public void sessionStateIsKeptUntilThePatientChanges() throws Exception {
        new CovidTestSession();
        api().setMyChartNowHasShownForCurrPatient(true);
        api().setMyChartNowOnboardingURL("https://videos.example.org/now.mp4");
        assertTrue(api().getMyChartNowHasShownForCurrPatient());
        api().onPatientContextChanged();
        assertEquals("", api().getMyChartNowOnboardingURL());
        api().setMyChartNowHasShownForCurrPatient(false);
        assertFalse(api().getMyChartNowHasShownForCurrPatient());
    }
}
