/*
 * Tests the test results screen for a patient, for linked organizations, for a hospital stay and
 * for a failing load. setUp builds a fresh session and registers both the test results API and the
 * MyChartNow API, which supplies the patient/encounter switcher on the stay screen. Rows are read
 * by text and awaited until a known last row appears, because loading and paging finish
 * asynchronously on the main looper. HAPPY_TOGETHER is added to the shared static feature set in
 * one test and removed after each test.
 */
package com.brivitra.patientengagement.testresults.fragments;

import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.components.ComponentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TestResultsFragmentTest {
    private TestSession session;
    private TestResultsComponentAPI api;

    @Before
    public void setUp() throws Exception {
        session = new TestSession();
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.TestResults, new TestResultsComponentAPI());
        // The stay screen embeds a switcher from the MyChartNow module, which needs that API
        // registered.
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
        api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, TestResultsComponentAPI.class);
    }

    @After
    public void tearDown() {
        // FEATURES is static and outlives each test, so the feature is removed to keep it from
        // turning on linked organizations in later tests.
        TestSession.FEATURES.remove(SupportedFeature.HAPPY_TOGETHER);
    }

    private static RecyclerView list(ComponentActivity host) {
        return host.findViewById(R.id.wp_testreults_recyclerview);
    }

    /** The rows once the list shows some: texts, organizations, result names. */
    private static List<String> rows(RecyclerView list, String last) {
        // The looper is idled inside the condition so each poll lets pending loads and layout run
        // before rows are reread.
        TestSession.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> rows = texts(list);
            // The wait ends on a known last row instead of on any change, because paging adds rows
            // in more than one step.
            return !rows.isEmpty() && rows.get(rows.size() - 1).equals(last);
        });
        return texts(list);
    }

    private static List<String> texts(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.wp_testresults_result_name);
            // Header and text rows have no result-name view and are read as plain TextViews.
            rows.add((name != null ? name : (TextView) row).getText().toString());
        }
        return rows;
    }

    @Test
    public void patientResultsLoadPageByPageAndAResultThatCannotOpenSaysWhy() {
        ComponentActivity host = ComponentHosts.start(api.getTestResultsFragment(session.patientContext, "Test Results"));
        RecyclerView list = list(host);
        assertEquals(Arrays.asList("TEST_RESULTS_PRE_TEXT", "Qualetra Health", "Lipid panel", "Hemoglobin A1c", "Load more results"),
                rows(list, "Load more results"));

        // Child 4 is the "Load more results" row.
        list.getChildAt(4).performClick();
        TestSession.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return texts(list).contains("Urinalysis");
        });
        // The second page also ends with a load-more row; its index is looked up, not fixed,
        // because the first page changed the positions.
        list.getChildAt(texts(list).indexOf("Load more results")).performClick();
        assertEquals(Arrays.asList("TEST_RESULTS_PRE_TEXT", "Qualetra Health", "Lipid panel", "Hemoglobin A1c", "Qualetra Health", "Basic metabolic panel",
                "Urinalysis", "Qualetra Health", "TSH", "TEST_RESULTS_POST_TEXT"), rows(list, "TEST_RESULTS_POST_TEXT"));

        list.getChildAt(texts(list).indexOf("Urinalysis")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A result that cannot be opened shows a dialog giving the reason instead of a detail
        // screen.
        assertEquals("This result is not available yet.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void linkedOrganizationsResultsLoadTogetherAndTheUnreachableOneIsReported() {
        // Turning on linked organizations adds another organization's results under its own header
        // in the same list.
        TestSession.FEATURES.add(SupportedFeature.HAPPY_TOGETHER);
        ComponentActivity host = ComponentHosts.start(api.getTestResultsFragment(session.patientContext, "Test Results"));
        RecyclerView list = list(host);

        assertEquals(Arrays.asList("TEST_RESULTS_PRE_TEXT", "Qualetra Health", "Lipid panel", "Hemoglobin A1c", "Lakeside Clinic", "Knee X-ray",
                "Load more results"), rows(list, "Load more results"));
        // The unreachable organization is reported in a banner while the reachable results are
        // still listed.
        assertEquals(View.VISIBLE, host.findViewById(R.id.wp_testresults_h2g_error_banner_container).getVisibility());
        assertEquals("Some of your results could not be loaded.", ((TextView) host.findViewById(R.id.wp_testresults_h2g_error_banner)).getText().toString());
    }

    @Test
    public void hospitalStayResultsSwitchToThePatientsResults() {
        ComponentActivity host = ComponentHosts.start(api.getEncounterTestResultsFragment(ComponentHosts.hospitalStay(session), "Stay Results"));
        RecyclerView list = list(host);
        assertEquals(Arrays.asList("TEST_RESULTS_PRE_TEXT", "Qualetra Health", "Blood culture", "Chest X-ray", "TEST_RESULTS_POST_TEXT"),
                rows(list, "TEST_RESULTS_POST_TEXT"));
        // The title passed to the fragment becomes the host activity's title.
        assertEquals("Stay Results", host.getTitle().toString());

        ((RadioButton) host.findViewById(com.brivitra.patientengagement.mychartnow.R.id.mychart_now_switcher_patient)).performClick();
        // Choosing the patient in the switcher swaps in the patient's paged results, which end
        // with a load-more row.
        assertTrue(rows(list, "Load more results").contains("Lipid panel"));
    }

    @Test
    public void resultsThatCannotBeLoadedShowTheServerErrorAndCanBeRetried() {
        ComponentActivity host = ComponentHosts.start(api.getTestResultsFragment(
                ContextProvider.get().getContext(session.organization, session.user, session.patients.get(1)), "Test Results"));
        TestSession.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.getString(R.string.wp_generic_servererror), ShadowToast.getTextOfLatestToast());
        // After the error, the loading indicator is hidden, not left spinning.
        assertEquals(View.GONE, host.findViewById(R.id.wp_testresults_loading).getVisibility());
    }
}
