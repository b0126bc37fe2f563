/*
 * Tests the hospital stay Happening Soon feature from three sides. The first test binds every row
 * of a MedAdminAdapter twice and then resets its details, to show that binding does not add
 * medications to the parsed EventDetails. The second opens the Happening Soon fragment, checks its
 * timeline headers and events, and follows a medication event to its details list. The third
 * builds sections straight from JSON and checks that an event with only a fallback date is placed
 * by that date.
 */
package com.brivitra.patientengagement.happeningsoon.adapter;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.events.contract.MedicationOptions;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;
import com.brivitra.patientengagement.happeningsoon.model.EventItem;
import com.brivitra.patientengagement.happeningsoon.model.EventSectionBuilder;
import com.brivitra.patientengagement.happeningsoon.section.EventSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.components.ComponentActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class EventDetailsFragmentTest {

    /**
     * Waits for more than one child, since the first row can be a lone header. Each row's text
     * comes from its event title, or else its medication name, or else from the row itself as a
     * TextView.
     */
    private static List<String> rows(RecyclerView list) {
        TestSession.await(() -> list.getChildCount() > 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.wp_happening_soon_event_title);
            text = text != null ? text : row.findViewById(R.id.wp_happening_soon_med_name);
            rows.add((text != null ? text : (TextView) row).getText().toString());
        }
        return rows;
    }

    @Test
    public void bindingTheMedicationsLeavesTheEventsDetailsAsTheyWere() throws Exception {
        TestSession session = new TestSession();
        // Parsed with Gson from one direct medication and one linked group holding two more.
        EventDetails details = GsonUtil.getGson().fromJson("{\"Medications\": [{\"Name\": \"A\"}],"
                + " \"LinkedMedicationGroups\": [{\"Medications\": [{\"Name\": \"B\"}, {\"Name\": \"C\"}]}]}", EventDetails.class);
        EventItem event = GsonUtil.getGson().fromJson("{\"Title\": \"Noon\"}", EventItem.class);
        MedAdminAdapter adapter = new MedAdminAdapter(ComponentHosts.hospitalStay(session), details, RuntimeEnvironment.getApplication(), event,
                new MedicationOptions(), null, null);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Two rounds, so that any change made while binding would build up and show in the counts
        // below.
        for (int round = 0; round < 2; round++) {
            for (int position = 0; position < adapter.getItemCount(); position++) {
                RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
                adapter.onBindViewHolder(holder, position);
            }
        }
        adapter.setDetails(details);
        // Four rows result, yet the details' own list must still hold exactly one medication after
        // two bind rounds and setDetails.
        assertEquals(4, adapter.getItemCount());
        assertEquals(1, details.getMedications().size());
    }

    @Test
    public void happeningSoonListsTheStaysEventsByTimelineAndShowsAMedicationEventsMedications() throws Exception {
        TestSession session = new TestSession();
        ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HappeningSoon, new HappeningSoonComponentAPI());
        ComponentActivity host = ComponentHosts.start(ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.HappeningSoon, HappeningSoonComponentAPI.class).getHappeningSoonFragment(ComponentHosts.hospitalStay(session), "Happening Soon"));
        RecyclerView events = (RecyclerView) ComponentHosts.fragmentOf(host).getView();

        // Headers and events interleave: each day header is followed by that day's events, in
        // timeline order.
        assertEquals(Arrays.asList("Yesterday", "Metformin 500 mg", "Earlier today", "Morning medications", "Later today", "Chest X-ray",
                "Tomorrow", "Lab draw", "Physical therapy"), rows(events));

        // Child 3 is Morning medications, the first event under Earlier today.
        events.getChildAt(3).performClick();
        ComponentActivity details = ComponentHosts.next(host);
        RecyclerView medications = (RecyclerView) ComponentHosts.fragmentOf(details).getView();
        // The details list starts with the event title and a note about a hidden medication, then
        // the medications, with the two linked alternatives after the One of these row.
        assertEquals(Arrays.asList("Morning medications", "1 medication is not shown.", "Lisinopril 10 mg", "Acetaminophen 500 mg", "One of these",
                "Ondansetron 4 mg", "Promethazine 12.5 mg"), rows(medications));
        // Child 2 is the first medication, Lisinopril, whose education link must be visible.
        assertEquals(View.VISIBLE, medications.getChildAt(2).findViewById(R.id.wp_happening_soon_med_education).getVisibility());
        assertEquals("Morning medications", details.getTitle().toString());
    }

    @Test
    public void anEventWithOnlyAFallbackDateIsSortedAmongTheDatedOnes() {
        // The pattern ends in an ISO offset, so the formatted dates carry the local zone's offset.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        // Built from the current time so that both events fall in the Tomorrow section whenever
        // the test runs; hours 10 and 6 keep them on the same day.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        String ten = server.format(tomorrow.getTime());
        tomorrow.set(Calendar.HOUR_OF_DAY, 6);
        String six = server.format(tomorrow.getTime());
        List<EventSection> sections = GsonUtil.getGson().fromJson("{\"Events\": [{\"ID\": \"A\", \"Title\": \"Therapy\", \"StartDate\": \"" + ten + "\"},"
                + " {\"ID\": \"B\", \"Title\": \"Lab\", \"FallbackDate\": \"" + six + "\"}]}", EventSectionBuilder.class)
                .buildSectionList(RuntimeEnvironment.getApplication());

        // Both events land in one Tomorrow section, and Lab, at 6 from its fallback date, must
        // sort before Therapy at 10.
        assertEquals(1, sections.size());
        assertEquals("Tomorrow", sections.get(0).getTitle());
        assertEquals("Lab", sections.get(0).getEvents().get(0).getTitle());
        assertEquals("Therapy", sections.get(0).getEvents().get(1).getTitle());
    }
}
