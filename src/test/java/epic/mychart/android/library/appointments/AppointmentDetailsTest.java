/*
 * Robolectric tests of the visit details screen, each run after the shared appointment sign-in.
 * Details are opened through the visitdetails deep link for a given visit id, or from a row of the
 * appointment list. Activities the screen starts are built with the support launch helper, and
 * their results are handed back by hand. upcomingOnServer calls the appointment service directly,
 * so a test can check what the server now holds rather than what the screen shows.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.FutureAppointmentsResponse;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static epic.mychart.android.library.appointments.AppointmentTestSupport.awaitText;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.confirmLastDialog;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.launch;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.string;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.tap;
import static epic.mychart.android.library.appointments.AppointmentTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details of a visit, opened by the app's deep link or from the list, and what they offer. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentDetailsTest {
    @Before
    public void setUp() throws Exception {
        AppointmentTestSupport.signIn();
    }

    private static Activity openDetails(String csn) throws Exception {
        Intent intent = WPAPIActivity.makeIntentForActivity("epichttp://visitdetails?csn=" + csn, RuntimeEnvironment.getApplication());
        return launch(intent);
    }

    /**
     * The callback stores the loaded list in a final holder, and the polling loop waits until that
     * holder is filled. A failed load throws from inside the callback instead of leaving the poll
     * to wait without end.
     */
    private static List<Appointment> upcomingOnServer() {
        AtomicReference<List<Appointment>> result = new AtomicReference<>();
        AppointmentService.getFutureAppointments(new AppointmentService.FutureAppointmentsCallback() {
            @Override
            public void onFutureAppointmentsLoaded(FutureAppointmentsResponse response, List<OrganizationInfo> organizations) {
                result.set(response.getAppointments());
            }

            @Override
            public void onFutureAppointmentsFailed(HttpResponse error) {
                throw new AssertionError("future appointments failed");
            }
        });
        LibraryTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    /**
     * The details must show every section, and choosing the second option of the change dialog
     * must lead to the cancel screen. Cancelling there returns a dedicated result code, which
     * closes the details and removes the visit from the server's upcoming list.
     */
    @Test
    public void theDetailsShowTheirSectionsAndTheVisitIsCanceled() throws Exception {
        Activity screen = openDetails("2003");
        View root = screen.findViewById(android.R.id.content);
        // The visit title appearing is the sign that the details have loaded; the sections are
        // checked only after that.
        awaitText(root, "Annual Physical");
        assertTrue(texts(root).containsAll(List.of(string(R.string.wp_appointment_get_ready_title), string(R.string.wp_calendar_prompt_title),
                string(R.string.wp_appointment_directions), string(R.string.wp_appointment_echeckin_online),
                string(R.string.wp_appointment_questionnaires_title), string(R.string.wp_appointment_copay_title))));

        tap(root, string(R.string.wp_appointment_change_title));
        // The options are picked by their position in the dialog, so the test depends on the order
        // of those choices.
        AppointmentTestSupport.chooseInLastDialog(1);
        Intent cancel = shadowOf(screen).getNextStartedActivity();
        Activity cancelScreen = launch(cancel);
        tap(cancelScreen.findViewById(android.R.id.content), string(R.string.wp_appointment_cancel));
        LibraryTestSupport.await(cancelScreen::isFinishing);
        assertEquals(CancelAppointmentActivity.RESULT_CANCELED_APPOINTMENT, shadowOf(cancelScreen).getResultCode());

        // The cancel screen's own result code and data are handed back, so the details react just
        // as they would to the real result.
        shadowOf(screen).receiveResult(cancel, shadowOf(cancelScreen).getResultCode(), shadowOf(cancelScreen).getResultIntent());
        assertTrue(screen.isFinishing());
        assertFalse(upcomingOnServer().stream().anyMatch(appointment -> "2003".equals(appointment.getCsn())));
    }

    /**
     * Each section action must start the expected screen: directions open a geo URI, the first
     * change option opens web scheduling, e-check-in and questionnaires open their web screens,
     * and the second copay option opens bill payment.
     */
    @Test
    public void sectionActionsOpenTheMapReschedulingEcheckInQuestionnairesCopayAndLinks() throws Exception {
        Activity screen = openDetails("2003");
        View root = screen.findViewById(android.R.id.content);
        awaitText(root, "Annual Physical");

        tap(root, string(R.string.wp_appointment_directions));
        assertEquals("geo", shadowOf(screen).getNextStartedActivity().getData().getScheme());

        tap(root, string(R.string.wp_appointment_change_title));
        AppointmentTestSupport.chooseInLastDialog(0);
        assertEquals(WebSchedulingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        tap(root, string(R.string.wp_appointment_echeckin_online));
        AppointmentTestSupport.chooseInLastDialog(0);
        assertEquals(WebCheckInOnlineActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        tap(root, string(R.string.wp_appointment_questionnaires_title));
        AppointmentTestSupport.chooseInLastDialog(0);
        assertEquals(WebAppointmentQuestionnairesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        tap(root, string(R.string.wp_appointment_copay_title));
        AppointmentTestSupport.chooseInLastDialog(1);
        assertEquals(WebBillPaymentActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the organization's page the visit links to
        awaitText(root, "Prepare for your physical");
        tap(root, "Prepare for your physical");
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("/MyChart/prepare-physical"));
    }

    /**
     * The arrival visit's check-in button and its arrival setup entry must each start their own
     * activity.
     */
    @Test
    public void theArrivalVisitIsCheckedInOrArrivalSetUpFromItsDetails() throws Exception {
        Activity screen = openDetails("2001");
        View root = screen.findViewById(android.R.id.content);
        awaitText(root, "Arrival Check-In Visit");

        tap(root, string(R.string.wp_appointments_list_check_in_button));
        assertEquals(AppointmentArrivalCheckInActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        tap(root, string(R.string.wp_appointment_arrival_permissions_activity_title));
        Intent setUp = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppointmentArrivalSetupActivity.class.getName(), setUp.getComponent().getClassName());
    }

    /**
     * A wait-list offer opened from the list must show the offer response section on its details.
     * After it is accepted, the accept button disappears while the visit stays listed.
     */
    @Test
    public void aWaitListOfferOpenedFromTheListIsAcceptedOnTheDetails() throws Exception {
        Activity list = launch(WPAPIActivity.makeIntentForActivity("epichttp://appointments", RuntimeEnvironment.getApplication()));
        View rows = list.findViewById(R.id.appointments_list_recycler_view);
        awaitText(rows, "Skin Check");
        tap(rows, "Skin Check");
        // The details screen is launched from the intent the list recorded when its row was
        // tapped.
        Activity screen = launch(shadowOf(list).getNextStartedActivity());
        View root = screen.findViewById(android.R.id.content);
        awaitText(root, string(R.string.wp_appointment_offer_response_title));

        tap(root, string(R.string.wp_appointments_list_accept_offer_button));
        confirmLastDialog();
        LibraryTestSupport.await(() -> !texts(root).contains(string(R.string.wp_appointments_list_accept_offer_button))
                && texts(root).contains("Skin Check"));
    }
}
