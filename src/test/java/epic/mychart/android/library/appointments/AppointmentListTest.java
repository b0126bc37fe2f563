/*
 * Robolectric tests of the appointment list screen, each run after the shared appointment sign-in.
 * openList opens the screen through a deep link and keeps it and its recycler view in fields for
 * the test to read. The tests check the order of the sections, the show-more control, paged past
 * visits, answering wait-list offers, the schedule button, the deep link to one visit, and
 * returning from the cancel screen.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.WPAPIActivity;

import static epic.mychart.android.library.appointments.AppointmentTestSupport.awaitText;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.confirmLastDialog;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.lastDialogMessage;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.launch;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.string;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.tap;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The appointments feature of the app: the list of the patient's visits. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentListTest {
    /**
     * Set by openList; a test must call openList before it uses either field.
     */
    private Activity screen;
    private View list;

    @Before
    public void setUp() throws Exception {
        AppointmentTestSupport.signIn();
    }

    private void openList(String link) throws Exception {
        Intent intent = WPAPIActivity.makeIntentForActivity(link, RuntimeEnvironment.getApplication());
        screen = launch(intent);
        list = screen.findViewById(R.id.appointments_list_recycler_view);
    }

    @Test
    public void theListShowsOffersUpcomingVisitsWithShowMoreAndPagedPastVisits() throws Exception {
        openList("epichttp://appointments");
        awaitText(list, string(R.string.wp_appointments_list_show_more));
        List<String> texts = texts(list);
        // Section titles are located by their position in the flat list of texts, so the offers
        // section must come before the upcoming section.
        int offers = texts.indexOf(string(R.string.wp_appointments_list_offers_section_title));
        int upcoming = texts.indexOf(string(R.string.wp_appointments_list_future_section_title));
        assertTrue(offers >= 0 && offers < upcoming);
        assertTrue(texts.subList(offers, upcoming).containsAll(List.of("Skin Check", "Physical Therapy")));
        // the first three upcoming visits, then "show more"
        assertEquals(List.of("Arrival Check-In Visit", "Video Visit", "Urgent Video Visit"), visitTitles(texts.subList(upcoming, texts.size()), 3));
        // The fourth upcoming visit stays hidden until show more is tapped.
        assertFalse(texts.subList(upcoming, texts.size()).contains("Annual Physical"));

        tap(list, string(R.string.wp_appointments_list_show_more));
        assertTrue(texts(list).contains("Annual Physical"));

        // the past visits come a page at a time as the list reaches their end
        awaitText(list, "Flu Shot");
        // Only the texts from the past section title onward are searched, so visits that also
        // appear among the offers are not counted as past visits.
        List<String> past = texts(list).subList(texts(list).indexOf(string(R.string.wp_appointments_list_past_section_title)), texts(list).size());
        assertEquals(List.of("Lab Visit", "Office Visit", "Skin Check", "Annual Physical", "Flu Shot"), visitTitles(past, 5));
    }

    /**
     * Accepting one offer shows the accepted message and leaves one accept button. Declining the
     * other shows the declined message and removes the offers section.
     */
    @Test
    public void aWaitListOfferIsAcceptedOrDeclinedFromTheList() throws Exception {
        openList("epichttp://appointments");
        awaitText(list, string(R.string.wp_appointments_list_offers_section_title));

        tap(list, string(R.string.wp_appointments_list_accept_offer_button));
        confirmLastDialog();
        LibraryTestSupport.await(() -> string(R.string.wp_appointment_offer_accepted_message).equals(lastDialogMessage()));
        // the accepted visit moved to the earlier time; one offer is left
        LibraryTestSupport.await(() -> texts(list).stream().filter(string(R.string.wp_appointments_list_accept_offer_button)::equals).count() == 1);

        tap(list, string(R.string.wp_appointments_list_decline_offer_button));
        confirmLastDialog();
        LibraryTestSupport.await(() -> string(R.string.wp_appointment_offer_declined_message).equals(lastDialogMessage()));
        LibraryTestSupport.await(() -> !texts(list).contains(string(R.string.wp_appointments_list_offers_section_title)));
    }

    @Test
    public void theScheduleButtonOpensWebSchedulingAndTheNamedAppointmentOpensItsDetails() throws Exception {
        // A link that names a visit id makes the list start that visit's details at once, passing
        // the id in the CSN extra.
        openList("epichttp://appointments?csn=2003");
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals("2003", details.getStringExtra("CSN"));

        screen.findViewById(R.id.wp_appointment_schedule_bottom_button).performClick();
        assertEquals(WebSchedulingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheCancelScreenWithBackKeepsTheList() throws Exception {
        openList("epichttp://appointments");
        awaitText(list, string(R.string.wp_appointments_list_show_more));
        tap(list, string(R.string.wp_appointments_list_show_more));
        awaitText(list, "Annual Physical");
        // Only the rows attached to the recycler view are searched. If no attached row has the
        // title, physical stays null and the click after the loop throws.
        RecyclerView rows = (RecyclerView) list;
        View physical = null;
        for (int i = 0; i < rows.getChildCount() && physical == null; i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.wp_apt_row_title);
            physical = title != null && "Annual Physical".contentEquals(title.getText()) ? rows.getChildAt(i) : null;
        }
        // On this row the secondary button starts the cancel screen.
        physical.findViewById(R.id.wp_apt_row_secondary_button).performClick();
        Intent cancel = shadowOf(screen).getNextStartedActivity();
        assertEquals(CancelAppointmentActivity.class.getName(), cancel.getComponent().getClassName());

        // Back on the cancel screen: no result and no data
        shadowOf(screen).receiveResult(cancel, Activity.RESULT_CANCELED, null);
        assertTrue(texts(list).contains("Annual Physical"));
    }

    /** The first visit titles among the texts (titles are the texts of visits the data names). */
    private static List<String> visitTitles(List<String> texts, int count) {
        // Keeps only the texts that are known visit titles, in their order on screen, up to count
        // items, and keeps repeats. For example, texts of upcoming title, Video Visit, show more
        // and Flu Shot with a count of 1 give just Video Visit.
        List<String> known = List.of("Arrival Check-In Visit", "Video Visit", "Urgent Video Visit", "Annual Physical", "Skin Check",
                "Follow-Up", "Physical Therapy", "Lab Visit", "Office Visit", "Flu Shot");
        return texts.stream().filter(known::contains).limit(count).collect(java.util.stream.Collectors.toList());
    }
}
