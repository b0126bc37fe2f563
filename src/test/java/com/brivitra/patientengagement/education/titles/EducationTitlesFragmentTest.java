/*
 * Opens the education titles fragment through the registered EducationComponentAPI inside a
 * component host, then reads the visible rows. For a plain patient context the titles are expected
 * newest first with no headers, and tapping one moves to a title launch screen. For a hospital
 * stay context the rows are grouped under In progress and Complete headers. A patient whose titles
 * cannot be loaded must end with the spinner hidden and the empty text shown.
 */
package com.brivitra.patientengagement.education.titles;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.education.EducationComponentAPI;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.launch.TitleLaunchFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.components.ComponentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EducationTitlesFragmentTest {

    /**
     * Collects the text of each row on screen: a title row gives its name view, and a row without
     * one, such as a section header, is read as a TextView itself. Waiting for the first child and
     * then idling the main looper lets the remaining rows bind before they are counted.
     */
    private static List<String> rows(ComponentActivity host) {
        RecyclerView list = host.findViewById(R.id.wp_education_titles_recyclerview);
        TestSession.await(() -> list.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so titles scrolled off screen would not be included.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.wp_education_title_name);
            rows.add((name != null ? name : (TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void titlesListNewestFirstOrInProgressAndCompleteForAStayAndOpenTheTitle() throws Exception {
        TestSession session = new TestSession();
        // Registered first so that the lookup by key on the next line finds the API.
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Education, new EducationComponentAPI());
        EducationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, EducationComponentAPI.class);

        ComponentActivity titles = ComponentHosts.start(api.getEducationTitlesFragment(session.patientContext, "Education"));
        assertEquals(Arrays.asList("Preparing for surgery", "Heart-healthy eating", "Managing your diabetes"), rows(titles));
        assertEquals("Education", titles.getTitle().toString());
        RecyclerView list = titles.findViewById(R.id.wp_education_titles_recyclerview);
        // Clicks the first row, the newest title; the next host must hold a TitleLaunchFactory
        // fragment.
        list.getChildAt(0).performClick();
        assertTrue(ComponentHosts.fragmentOf(ComponentHosts.next(titles)) instanceof TitleLaunchFactory);

        ComponentActivity stay = ComponentHosts.start(api.getEducationTitlesFragment(ComponentHosts.hospitalStay(session), "Education"));
        assertEquals(Arrays.asList("In progress", "Using your incentive spirometer", "Your hospital stay", "Complete", "Fall prevention"), rows(stay));
    }

    @Test
    public void titlesThatCannotBeLoadedShowTheEmptyTextInsteadOfTheSpinner() throws Exception {
        TestSession session = new TestSession();
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Education, new EducationComponentAPI());
        EducationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, EducationComponentAPI.class);

        // Uses the second patient, whose titles are expected not to load, unlike
        // session.patientContext above.
        ComponentActivity titles = ComponentHosts.start(api.getEducationTitlesFragment(
                ContextProvider.get().getContext(session.organization, session.user, session.patients.get(1)), "Education"));
        View loading = titles.findViewById(R.id.wp_education_titles_loading);
        // Waits until the loading view is gone; at that point the empty-list text must be showing.
        TestSession.await(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, titles.findViewById(R.id.wp_education_titles_emptylist_textview).getVisibility());
    }
}
