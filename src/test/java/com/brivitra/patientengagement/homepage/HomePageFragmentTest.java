/*
 * Drives the home page fragment in a component host under Robolectric. It covers the header
 * person, the feed cards, the quick links, switching persons, menu search and log out, first-run
 * onboarding with its person picker, the COVID quick access button, and state saving. setUp
 * registers a fresh home page component API. It also clears the device store's default person and
 * COVID onboarding flag, so each test starts as a first run. tearDown drops the always-on COVID
 * feature from the static TestSession.FEATURES set, because that set outlives a single test. The
 * helpers idle the main looper before reading views, so posted UI work has finished first.
 */
package com.brivitra.patientengagement.homepage;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.components.ComponentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a 400dp by 1500dp screen. The tall screen matters because feed() counts only
 * the RecyclerView's laid-out children, and a RecyclerView lays out only the rows that fit on
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1500dp")
public class HomePageFragmentTest {
    /**
     * A new session is made for each test. It supplies the user, the user context passed to the
     * fragment, and the loggedOut flag that the log out test checks.
     */
    private TestSession session;
    private IHomePageComponentAPI api;

    @Before
    public void setUp() throws Exception {
        session = new TestSession();
        // Registration must come before the get on the next line, which hands back the API
        // registered under this key.
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HomePage, new HomePageComponentAPI());
        api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // The library's device store, as the app's start registers it; no person chosen yet
        IMyChartRefComponentAPI device = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // With no default person, USE_DEFAULT_LOGIC has to ask whose record to show, and the
        // first-run test depends on that.
        device.setDefaultPersonWprId(session.user.getIdentifier(), null);
        // Removing this flag makes the COVID quick access first-run page count as not yet seen.
        device.removeDeviceStoredString("HPCovidQuickAccessOnboardingComplete");
    }

    @After
    public void tearDown() {
        // The feature is added by only one test. Without this removal it would stay on for every
        // later test in the same run.
        TestSession.FEATURES.remove(SupportedFeature.COVID_STATUS_ALWAYS_ON);
    }

    private static void idle() {
        // Runs every task already due on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the buttons in the group. */
    private static List<String> buttons(ViewGroup group) {
        // Idling first lets pending updates, such as the menu filter after setText, reach the
        // children before they are read.
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only Button children are counted. Headers and other views in the group are skipped.
            if (group.getChildAt(i) instanceof Button) {
                texts.add(((Button) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    private static List<String> feed(ComponentActivity host) {
        // The feed container is expected to hold the RecyclerView as its first child. Any other
        // layout fails with a ClassCastException.
        RecyclerView feed = (RecyclerView) ((ViewGroup) host.findViewById(R.id.wp_feed)).getChildAt(0);
        idle();
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < feed.getChildCount(); i++) {
            // Rows without a title view are left out, so only titled cards are listed, in
            // on-screen order.
            TextView title = feed.getChildAt(i).findViewById(R.id.wp_hmp_feed_item_title);
            if (title != null) {
                cards.add(title.getText().toString());
            }
        }
        return cards;
    }

    private static Button button(View parent, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text, and this helper takes
        // the first match. If nothing matches, the get throws an IndexOutOfBoundsException.
        parent.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    @Test
    public void homePageShowsThePersonsFeedAndQuickLinksSwitchesPersonsAndSearchesTheMenu() {
        // NONE skips any overlay, so the feed shows straight away. The feed loads asynchronously,
        // so the test waits until both cards are there.
        ComponentActivity host = ComponentHosts.start(api.getHomePageFragment(session.userContext, IHomePageComponentAPI.HomepageOverlayType.NONE, null));
        TestSession.await(() -> feed(host).size() == 2);

        assertEquals("Alex Rivera", ((TextView) host.findViewById(R.id.wp_hmp_header_person)).getText().toString());
        assertEquals(Arrays.asList("New test result", "Your hospital stay"), feed(host));
        assertEquals(Arrays.asList("Messages", "Appointments"), buttons(host.findViewById(R.id.wp_hmp_quicklinks_links)));

        // Tapping the switch opens the person selection, where the other person's button is then
        // tapped.
        host.findViewById(R.id.wp_hmp_header_switch).performClick();
        button(host.findViewById(R.id.wp_hmp_header_selection), "Sam Rivera").performClick();
        assertEquals("Sam Rivera", ((TextView) host.findViewById(R.id.wp_hmp_header_person)).getText().toString());
        // After the switch, both the feed and the quick links reload for the chosen person.
        assertEquals(Arrays.asList("Appointment tomorrow"), feed(host));
        assertEquals(Arrays.asList("Appointments"), buttons(host.findViewById(R.id.wp_hmp_quicklinks_links)));

        host.findViewById(R.id.wp_hmp_header_menu).performClick();
        assertEquals("Sam's Menu", ((TextView) host.findViewById(R.id.wp_hmp_menu_title)).getText().toString());
        assertEquals(Arrays.asList("Test Results", "Log Out"), buttons(host.findViewById(R.id.wp_hmp_menu_entries)));
        ((EditText) host.findViewById(R.id.wp_hmp_menu_search)).setText("log");
        assertEquals(Arrays.asList("Log Out"), buttons(host.findViewById(R.id.wp_hmp_menu_entries)));
        button(host.findViewById(R.id.wp_hmp_menu_entries), "Log Out").performClick();
        // The Log Out entry ends the session through TestSession, which sets this flag.
        assertTrue(session.loggedOut);
    }

    @Test
    public void firstRunShowsTheOnboardingPagesThenAsksWhoseRecordToSee() {
        // USE_DEFAULT_LOGIC, together with the cleared device store from setUp, makes this count
        // as a first run, so the onboarding pages cover the home page.
        ComponentActivity host = ComponentHosts.start(api.getHomePageFragment(session.userContext, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null));
        TestSession.await(() -> host.findViewById(com.brivitra.patientengagement.core.R.id.wp_core_onboarding_page_title) != null);
        assertEquals("Welcome to your home page", ((TextView) host.findViewById(com.brivitra.patientengagement.core.R.id.wp_core_onboarding_page_title)).getText().toString());
        // The header stays INVISIBLE rather than GONE while onboarding covers it.
        assertEquals(View.INVISIBLE, host.findViewById(R.id.wp_header).getVisibility());

        // Skip jumps past the remaining onboarding pages to the proxy picker. The idle lets that
        // picker be added before its button is looked up.
        host.findViewById(com.brivitra.patientengagement.core.R.id.wp_core_onboarding_skip).performClick();
        idle();
        button(host.findViewById(R.id.wp_hmp_proxy_splash_persons), "Sam Rivera").performClick();
        TestSession.await(() -> feed(host).contains("Appointment tomorrow"));
        assertEquals(View.VISIBLE, host.findViewById(R.id.wp_header).getVisibility());
        assertEquals("Sam Rivera", ((TextView) host.findViewById(R.id.wp_hmp_header_person)).getText().toString());

        // A second host with the same logic shows no onboarding. This shows that finishing it was
        // remembered across fragment instances.
        ComponentActivity again = ComponentHosts.start(api.getHomePageFragment(session.userContext, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null));
        idle();
        assertEquals(null, again.findViewById(com.brivitra.patientengagement.core.R.id.wp_core_onboarding_page_title));
    }

    @Test
    public void covidQuickAccessShowsForWhoHasItAndItsFirstRunPageShowsOnce() {
        // Turned on before the fragment starts, so the header can offer the COVID button. tearDown
        // takes it off again.
        TestSession.FEATURES.add(SupportedFeature.COVID_STATUS_ALWAYS_ON);
        // ONBOARDING_SCREEN asks for the onboarding overlay explicitly, and the test waits for its
        // skip button to appear.
        ComponentActivity host = ComponentHosts.start(api.getHomePageFragment(session.userContext, IHomePageComponentAPI.HomepageOverlayType.ONBOARDING_SCREEN, null));
        TestSession.await(() -> host.findViewById(com.brivitra.patientengagement.core.R.id.wp_core_onboarding_skip) != null);
        host.findViewById(com.brivitra.patientengagement.core.R.id.wp_core_onboarding_skip).performClick();
        idle();
        button(host.findViewById(R.id.wp_hmp_proxy_splash_persons), "Alex Rivera").performClick();
        Button covid = host.findViewById(R.id.wp_hmp_header_covid);
        // The COVID button appears only after the chosen person's data has loaded.
        TestSession.await(() -> covid.getVisibility() == View.VISIBLE);

        host.findViewById(R.id.wp_hmp_header_switch).performClick();
        button(host.findViewById(R.id.wp_hmp_header_selection), "Sam Rivera").performClick();
        host.findViewById(R.id.wp_hmp_quicklinks_handle).performClick();
        // Advancing the looper clock by one second lets delayed UI work run, such as an animation
        // from the quick links handle, before visibility is read. Plain idle() would not run it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The button is hidden for the second person, who lacks COVID status.
        assertEquals(View.GONE, covid.getVisibility());

        // Once the COVID quick access first-run page has been seen, a new fragment with default
        // logic shows no onboarding at all.
        ComponentActivity again = ComponentHosts.start(api.getHomePageFragment(session.userContext, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null));
        idle();
        assertEquals(null, again.findViewById(com.brivitra.patientengagement.core.R.id.wp_core_onboarding_page_title));
    }

    @Test
    public void homePageOfASessionNoLongerSignedInSavesItsState() {
        // Marking the session logged out before the fragment starts shows that state saving still
        // works when no one is signed in.
        session.loggedOut = true;
        ComponentActivity host = ComponentHosts.start(api.getHomePageFragment(session.userContext, IHomePageComponentAPI.HomepageOverlayType.NONE, null));
        Bundle state = new Bundle();
        ComponentHosts.fragmentOf(host).onSaveInstanceState(state);
        // The saved bundle must keep the overlay handle key even in this state.
        assertTrue(state.containsKey("HomePageFragment_Overlay_Handle"));
    }
}
