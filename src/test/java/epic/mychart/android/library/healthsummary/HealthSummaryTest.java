/*
 * Robolectric tests of HealthSummaryActivity opened through a deep-link URL. Before each test,
 * signIn starts the library and logs in. Each test then builds the activity from the intent
 * WPAPIActivity makes and reads the lists its tab fragments show. listOf finds a tab's list by
 * fragment class among the fragments the activity's fragment manager holds, and row builds one
 * adapter row to read a text view from it. The lists fill asynchronously, so every check first
 * waits on the adapter count and only then reads rows.
 */
package epic.mychart.android.library.healthsummary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.api.shared.WPAPIPersonManager;
import epic.mychart.android.library.customviews.LockingViewPager;

import static epic.mychart.android.library.LibraryTestSupport.PASSWORD;
import static epic.mychart.android.library.LibraryTestSupport.USER;
import static org.junit.Assert.assertEquals;

/** The health summary, opened by its link in the app. */
@RunWith(RobolectricTestRunner.class)
public class HealthSummaryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        LibraryTestSupport.startLibrary();
        // Sign-in must report RESULT_OK here, or every test would run against the login screen
        // instead of the signed-in app.
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(LibraryTestSupport.showLoginScreen(), USER, PASSWORD));
    }

    /**
     * Matches with isInstance, so a subclass of the tab class also counts, and the first match in
     * the manager's order wins; a missing tab fails the test with the class's simple name instead
     * of returning null.
     */
    private static ListView listOf(HealthSummaryActivity activity, Class<? extends Fragment> tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.requireView().findViewById(R.id.wp_hsu_list);
            }
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    private static String row(ListView list, int position, int id) {
        // Passing null as the convertView makes the adapter build a fresh row on each call; the
        // cast below assumes the given id names a TextView inside that row.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theTabParameterPicksTheTabAndEachTabListsTheServersItems() {
        // The tab parameter selects immunizations, which the pager shows at index 1 of the three
        // tabs asserted next.
        Intent intent = WPAPIActivity.makeIntentForActivity("epichttp://healthsummary?tab=immunizations", context);
        HealthSummaryActivity activity = Robolectric.buildActivity(HealthSummaryActivity.class, intent).setup().get();

        assertEquals(3, ((TabLayout) activity.findViewById(R.id.wp_healthsummary_tab_layout)).getTabCount());
        assertEquals(1, ((LockingViewPager) activity.findViewById(R.id.wp_healthsummary_pager)).getCurrentItem());
        ListView immunizations = listOf(activity, ImmunizationsFragment.class);
        // Waiting on the count comes before reading rows; the other two tabs' lists are found and
        // filled too, although the pager shows only index 1.
        LibraryTestSupport.await(() -> immunizations.getAdapter().getCount() == 2);
        assertEquals("Influenza", row(immunizations, 0, R.id.wp_hsu_item_name));

        ListView allergies = listOf(activity, AllergiesFragment.class);
        LibraryTestSupport.await(() -> allergies.getAdapter().getCount() == 2);
        assertEquals("Hives", row(allergies, 0, R.id.wp_hsu_item_detail));
        ListView issues = listOf(activity, HealthIssuesFragment.class);
        LibraryTestSupport.await(() -> issues.getAdapter().getCount() == 1);
        assertEquals("Asthma", row(issues, 0, R.id.wp_hsu_item_name));
    }

    @Test
    public void aPatientWithOneTabSeesItAsTheScreenWithTheirOwnList() {
        // Switching to the second person of the signed-in account before the activity is built;
        // with a single tab, the tab bar is GONE and the activity title is that tab's title.
        WPAPIPersonManager.setCurrentPerson(context, WPAPIPersonManager.getPersonList().get(1));
        HealthSummaryActivity activity = Robolectric.buildActivity(HealthSummaryActivity.class,
                WPAPIActivity.makeIntentForActivity("epichttp://healthsummary", context)).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.wp_healthsummary_tab_layout).getVisibility());
        assertEquals(context.getString(R.string.wp_healthsummary_immunizationstitle), activity.getTitle().toString());
        ListView immunizations = listOf(activity, ImmunizationsFragment.class);
        LibraryTestSupport.await(() -> immunizations.getAdapter().getCount() == 1);
        assertEquals("Measles, mumps, rubella", row(immunizations, 0, R.id.wp_hsu_item_name));
    }
}
