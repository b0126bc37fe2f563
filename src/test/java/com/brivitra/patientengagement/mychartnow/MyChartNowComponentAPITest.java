/*
 * Tests the MyChartNow component API as other modules reach it, through the component API
 * provider. The provider is queried on every call, and the patient is put in a "Now" context by
 * setting a now-context id on the session's first patient. Several tests depend on call order:
 * activities must be loaded before switcher and badge calls, and onPatientContextChanged clears
 * the cached activities and per-patient session state. Asynchronous callbacks are collected into
 * one-element arrays and awaited.
 */
package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.infectioncontrol.CovidTestSupport;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.AppSession;

import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.await;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.breakServer;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.findText;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.page;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.patient;
import static com.brivitra.patientengagement.infectioncontrol.CovidTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyChartNowComponentAPITest {

    @Before
    public void setUp() throws Exception {
        CovidTestSupport.signIn();
    }

    private static IMyChartNowComponentAPI api() {
        // The API is looked up again on each call instead of being held in a field, so every test
        // uses whatever instance the provider holds once sign-in has run.
        return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
    }

    /** Alex's context while in the bedside "Now" encounter. */
    private static PatientContext inEncounter() {
        // Setting the now-context id on the session patient changes that patient for the rest of
        // the test, so later calls to patient(0) also see it in the encounter.
        AppSession.getPatientForIndex(0).setNowContextId("BEDSIDE");
        return patient(0);
    }

    /** The activities' descriptors, or the error's message id. */
    private static Object loadActivities(PatientContext patient) {
        // An anonymous callback cannot assign a local variable, so a one-element array holds the
        // result. It stays null until either callback fires.
        Object[] loaded = {null};
        api().getMyChartNowActivities(patient, new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
            @Override public void myChartNowActivitiesLoaded(List<String> activities) { loaded[0] = activities; }
            @Override public void myChartNowActivitiesError(int errorMessageId) { loaded[0] = errorMessageId; }
        });
        // The wait works only because both outcomes are non-null: a list of activity descriptors,
        // or a boxed error message id.
        await(() -> loaded[0] != null);
        return loaded[0];
    }

    @Test
    public void accessNeedsAPatientInANowContext() throws Exception {
        // With no patient the API reports NOT_AUTHENTICATED. A patient outside a Now context is
        // refused as MISSING_SECURITY and gets no widget fragment.
        assertEquals(ComponentAccessResult.NOT_AUTHENTICATED, api().hasAccessForMyChartNow(null));
        assertEquals(ComponentAccessResult.MISSING_SECURITY, api().hasAccessForMyChartNow(patient(0)));
        assertNull(api().getMyChartNowWidgetFragment(patient(0)));
        assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api().hasAccessForMyChartNow(inEncounter()));
        // Once the patient has a Now context, the classic fragment is a MyChartNowFragment.
        assertTrue(api().getMyChartNowClassicFragment(patient(0)) instanceof MyChartNowFragment);
    }

    @Test
    public void activitiesAreCachedPerPatientUntilThePatientChanges() throws Exception {
        PatientContext patient = inEncounter();
        // Clearing the cache first makes the first load come from the server and not from an
        // earlier test's state.
        api().onPatientContextChanged();
        assertEquals(Arrays.asList("WB_ONBOARDINGVIDEO", "WB_CARETEAM", "WB_RESULTS", "WB_QUESTIONNAIRES"), loadActivities(patient));

        // With the server broken and the LABS security point removed, a correct answer can only
        // come from the cache. WB_RESULTS drops out, which shows security points are applied to
        // the cached list on each call.
        breakServer(true);
        CovidTestSupport.securityPoints(0).remove("LABS");
        assertEquals(Arrays.asList("WB_ONBOARDINGVIDEO", "WB_CARETEAM", "WB_QUESTIONNAIRES"), loadActivities(patient));

        // After the cache is cleared, the broken server has to be asked, so the error message id
        // comes back in place of a list.
        api().onPatientContextChanged();
        assertEquals(R.string.wp_mychartnow_bedside_error, loadActivities(patient));
    }

    @Test
    public void pushParametersBecomeADeepLinkForSupportedModes() throws Exception {
        Map<String, String> push = new HashMap<>();
        // In wb_questionnaires mode the pushed redirecturi is passed through unchanged as the deep
        // link.
        push.put("mode", "wb_questionnaires");
        push.put("redirecturi", "epichttp://questionnaire?id=DAILY");
        assertEquals("epichttp://questionnaire?id=DAILY", api().getMyChartNowDeepLinkURL(push));
        assertEquals("questionnaire?id=DAILY", page(api().getMyChartNowDeepLinkIntent(RuntimeEnvironment.getApplication(), push)));

        push.remove("redirecturi");
        // In telehealth mode there is no redirect URI; the link is built from the csn parameter
        // into an fdiredirect URL.
        push.put("mode", "telehealth");
        push.put("csn", "CSN-88001");
        assertEquals("epichttp://fdiredirect?csn=CSN-88001", api().getMyChartNowDeepLinkURL(push));
        push.put("mode", "billing");
        push.put("redirecturi", "epichttp://billing");
        // Billing is not a supported mode, so no deep link is produced even though a redirect URI
        // is present.
        assertNull(api().getMyChartNowDeepLinkURL(push));
    }

    @Test
    public void fullscreenScreenOpensThePushedActivityWithoutTheWelcome() throws Exception {
        // The final false argument goes with the fullscreen screen opening the pushed activity
        // directly, and the checks below find no welcome launch.
        ComponentActivity host = ComponentHosts.start(api().getMyChartNowFullscreenFragment(inEncounter(), "epichttp://questionnaire?id=DAILY", false));
        await(() -> findText(screen(host), "Daily check-in") != null);

        assertEquals(View.GONE, host.findViewById(epic.mychart.android.library.R.id.wp_app_bar).getVisibility());
        // The pushed questionnaire is the first activity launched for a result.
        assertEquals("questionnaire?id=DAILY", page(shadowOf(host).getNextStartedActivityForResult().intent));
        // No second launch follows, so the welcome pop-up was skipped.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        // Showing the fullscreen screen counts as having shown MyChartNow for this patient.
        assertTrue(api().getMyChartNowHasShownForCurrPatient());
    }

    /** Care team and test results show the switcher (their tests switch it); it starts on the encounter. */
    @Test
    public void switcherStartsOnTheEncounterForKnownActivities() {
        // Loading activities first fills the cache the switcher consults for the encounter.
        loadActivities(inEncounter());
        EncounterContext encounter = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser(), AppSession.getPatientForIndex(0), "9001");
        // An activity not in the known list gets no switcher fragment at all.
        assertNull(api().getMyChartNowSwitcherFragment(encounter, "WB_UNKNOWN"));
        assertEquals(MyChartNowSwitcherContext.Encounter, api().getMyChartNowSwitcherFragment(encounter, "WB_RESULTS").getCurrentContext());
    }

    @Test
    public void homeFeedGetsTheContextsTheirLooksAndActivityTitles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList("BEDSIDE"), api().getMyChartNowAvailableContexts());
        assertEquals(R.drawable.wp_mychartnow_bedside_icon, api().getMyChartNowIcon("BEDSIDE"));
        // A context with no icon of its own returns 0 instead of a drawable id.
        assertEquals(0, api().getMyChartNowIcon("ED"));
        assertEquals("More for your stay", api().getMyChartNowOtherActivityListTitle(context, "BEDSIDE").toString());
        assertNotNull(api().getMyChartNowItemFeedTheme("BEDSIDE"));

        PatientContext patient = inEncounter();
        assertEquals("Daily check-in", title(context, patient, "WB_QUESTIONNAIRES"));
        assertEquals("Test results", title(context, patient, "WB_RESULTS"));
        // For an unknown activity the callback receives null, which is why the title helper below
        // starts from a "none" sentinel rather than null.
        assertNull(title(context, patient, "WB_UNKNOWN"));
    }

    private static String title(Context context, PatientContext patient, String activity) {
        String[] title = {"none"};
        api().getTitleForMyChartNowActivity(context, patient, activity, t -> title[0] = t);
        // The wait ends on any value other than the sentinel, including null.
        await(() -> !"none".equals(title[0]));
        return title[0];
    }

    @Test
    public void badgeInvalidationIsBroadcastWithTheEncounterAndActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The helper collects broadcasts sent with this action so the test can read their extras.
        List<Intent> received = CovidTestSupport.broadcasts("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED");
        loadActivities(inEncounter());
        EncounterContext encounter = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser(), AppSession.getPatientForIndex(0), "9001");

        api().invalidateFeatureBadge(context, encounter, "WB_RESULTS");
        // Local broadcasts are delivered on the main looper, so it is idled before reading what
        // arrived.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WB_RESULTS", received.get(0).getStringExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY"));
        // The encounter travels as a parcelable extra and must compare equal to the one passed in.
        assertEquals(encounter, received.get(0).getParcelableExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER"));
    }

    @Test
    public void sessionStateIsKeptUntilThePatientChanges() throws Exception {
        api().setMyChartNowHasShownForCurrPatient(true);
        api().setMyChartNowOnboardingURL("https://videos.example.org/now.mp4");
        assertTrue(api().getMyChartNowHasShownForCurrPatient());
        api().onPatientContextChanged();
        // A patient change resets the onboarding URL to an empty string, not null.
        assertEquals("", api().getMyChartNowOnboardingURL());
        api().setMyChartNowHasShownForCurrPatient(false);
        assertFalse(api().getMyChartNowHasShownForCurrPatient());
    }
}
