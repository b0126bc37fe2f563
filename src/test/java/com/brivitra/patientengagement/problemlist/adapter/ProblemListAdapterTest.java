/*
 * Tests the problem list through both the hosted fragment and the adapter used directly. The
 * fragment test registers the component API, starts its fragment for a hospital stay, and waits
 * for rows. It then reads the titles in display order and follows an education link to the next
 * hosted screen. The adapter test checks how section headers are added and dropped when the
 * problem list is replaced.
 */
package com.brivitra.patientengagement.problemlist.adapter;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.education.launch.TitleLaunchFactory;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;
import com.brivitra.patientengagement.problemlist.R;
import com.brivitra.patientengagement.problemlist.model.ProblemItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.components.ComponentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProblemListAdapterTest {

    private static List<String> titles(RecyclerView list) {
        // Pending layout on the main looper is run first so the children read below match the
        // current data.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Section headers use the same title view id as problems, so headers show up in the
            // list too.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.wp_problemlist_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void problemListShowsThePrincipalProblemThenTheOthersByNameWithEducation() throws Exception {
        TestSession session = new TestSession();
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ProblemList, new ProblemListComponentAPI());
        ComponentActivity host = ComponentHosts.start(ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.ProblemList, ProblemListComponentAPI.class).getProblemListFragment(ComponentHosts.hospitalStay(session), "Problems"));
        RecyclerView list = host.findViewById(R.id.wp_problemlist_recyclerview);
        // Rows are bound asynchronously, so the list is awaited before reading titles.
        TestSession.await(() -> list.getChildCount() > 0);

        // The principal problem comes under its own header first, then the others under a second
        // header in name order.
        assertEquals(Arrays.asList("PRINCIPAL PROBLEM", "Pneumonia", "OTHER PROBLEMS", "Hypertension", "Type 2 diabetes"), titles(list));
        View learnMore = list.getChildAt(1).findViewById(R.id.wp_problemlist_education_link);
        assertEquals(View.VISIBLE, learnMore.getVisibility());
        learnMore.performClick();
        // The education link opens a new hosted screen whose fragment is a TitleLaunchFactory.
        assertTrue(ComponentHosts.fragmentOf(ComponentHosts.next(host)) instanceof TitleLaunchFactory);
    }

    @Test
    public void newListWithoutAPrincipalProblemDropsTheOldOne() throws Exception {
        TestSession session = new TestSession();
        EncounterContext stay = ComponentHosts.hospitalStay(session);
        ProblemItem[] problems = GsonUtil.getGson().fromJson("[{\"Name\": \"Asthma\", \"IsPrincipal\": true}, {\"Name\": \"Gout\"}]", ProblemItem[].class);
        ProblemListAdapter adapter = new ProblemListAdapter(RuntimeEnvironment.getApplication(), stay, Arrays.asList(problems),
                session.organization.getTheme(), null, null);
        // One principal and one other problem give 4 items: each of the two problems plus a header
        // for each section.
        assertEquals(4, adapter.getItemCount());

        adapter.setProblems(RuntimeEnvironment.getApplication(), Arrays.asList(problems[1]));
        // After replacing the list with only Gout, there is no principal section, so just 2 items
        // remain: the other-problems header and Gout.
        assertEquals(2, adapter.getItemCount());
        // The expression yields 1 only when positions 0 and 1 have different view types, that is a
        // header followed by a problem row.
        assertEquals(1, adapter.getItemViewType(1) == adapter.getItemViewType(0) ? 0 : 1);
    }
}
