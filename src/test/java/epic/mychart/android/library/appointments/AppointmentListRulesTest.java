/*
 * Tests of the appointment list's section view models and of the Appointment model, run without a
 * screen or a server. Appointments are parsed from small XML strings built by the helpers and
 * passed straight to the sections. The tests then read the resulting items, or follow the events
 * the items send back to the list view model.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListItem;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListSectionType;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentItem;
import epic.mychart.android.library.appointments.ViewModels.FutureSectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.LoadingItem;
import epic.mychart.android.library.appointments.ViewModels.MessageItem;
import epic.mychart.android.library.appointments.ViewModels.PastAppointmentItem;
import epic.mychart.android.library.appointments.ViewModels.PastSectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.ShowMoreItem;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules of the appointment list's sections and of the appointment model they show. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentListRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The day of the date is the last character of the visit id: "101" gives 2031-05-01T09:00:00Z.
     * Ids with the same last digit therefore share a date, and the extra XML is placed inside the
     * Appointment element.
     */
    static Appointment appointment(String csn, String extra) {
        return XmlParserUtil.parse("<Appointment><Csn>" + csn + "</Csn><VisitType>Visit " + csn + "</VisitType>"
                + "<DateTime>2031-05-0" + csn.charAt(csn.length() - 1) + "T09:00:00Z</DateTime>" + extra + "</Appointment>",
                "Appointment", Appointment.class);
    }

    /**
     * Ids run from "101" to "10" followed by count, so a count of 5 gives 101 to 105 on days 1 to
     * 5; counts up to 9 keep the days between 1 and 9.
     */
    private static List<Appointment> appointments(int count) {
        List<Appointment> list = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            list.add(appointment("10" + i, ""));
        }
        return list;
    }

    /**
     * Casts the item to MessageItem, so calling it on any other kind of item throws
     * ClassCastException.
     */
    private String message(AppointmentListItem item) {
        return ((MessageItem) item).getMessage().resolveText(context);
    }

    /**
     * Five upcoming visits give three rows plus a ShowMoreItem, which is four items. Tapping it
     * shows all five, ending with 105, while exactly four visits give four rows and no
     * ShowMoreItem.
     */
    @Test
    public void futureSectionShowsThreeVisitsAndShowMoreOrExactlyFour() {
        FutureSectionViewModel section = new FutureSectionViewModel();
        section.onAppointmentsLoaded(Collections.emptyList(), appointments(5), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        assertEquals(4, section.getItems().size());
        assertTrue(section.getItems().last() instanceof ShowMoreItem);

        ((ShowMoreItem) section.getItems().last()).onTapped();
        assertEquals(5, section.getItems().size());
        assertEquals("105", ((FutureAppointmentItem) section.getItems().last()).getAppointment().getCsn());

        section.onAppointmentsLoaded(Collections.emptyList(), appointments(4), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        assertEquals(4, section.getItems().size());
        assertTrue(section.getItems().last() instanceof FutureAppointmentItem);
    }

    /**
     * With nothing loaded, the sections show their empty-list messages. A visit in the first list
     * alone leaves the future section with no items, and showError replaces the items with the
     * generic load error.
     */
    @Test
    public void noAppointmentsAndLoadFailureShowTheirMessages() {
        FutureSectionViewModel future = new FutureSectionViewModel();
        future.onAppointmentsLoaded(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        assertEquals(context.getString(R.string.wp_appointments_list_future_list_no_appointments_message), message(future.getItems().get(0)));
        // earlier visits of today count: no message then
        future.onAppointmentsLoaded(appointments(1), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        assertEquals(0, future.getItems().size());
        future.showError();
        assertEquals(context.getString(R.string.wp_generic_data_cannot_be_loaded_message), message(future.getItems().get(0)));

        PastSectionViewModel past = new PastSectionViewModel();
        past.setPastAppointments(Collections.emptyList(), false, Collections.emptyList());
        assertEquals(context.getString(R.string.wp_appointments_list_no_past_appointments_message), message(past.getItems().get(0)));
    }

    /**
     * Two past visits on a page that is not the last give two rows plus a LoadingItem. Appending
     * one visit with the flag set to true swaps the LoadingItem for that visit, so the count stays
     * at three and the last item is 109.
     */
    @Test
    public void pastPagesAppendUntilTheLastPage() {
        PastSectionViewModel past = new PastSectionViewModel();
        past.setPastAppointments(appointments(2), false, Collections.emptyList());
        assertEquals(3, past.getItems().size());
        assertTrue(past.getItems().last() instanceof LoadingItem);

        past.appendPastAppointments(Arrays.asList(appointment("109", "")), true, Collections.emptyList());
        assertEquals(3, past.getItems().size());
        assertEquals("109", ((PastAppointmentItem) past.getItems().last()).getAppointment().getCsn());
    }

    /**
     * The past section is taken from the view model's own sections list, so taps on its rows reach
     * that view model's events. Tapping check-in and then details must be heard in that order,
     * each naming visit 101.
     */
    @Test
    public void pastRowsCheckInAndOpenTheSummaryEach() {
        AppointmentListViewModel viewModel = new AppointmentListViewModel();
        PastSectionViewModel past = (PastSectionViewModel) viewModel.sections.get(AppointmentListSectionType.PAST.index());
        past.setPastAppointments(appointments(1), true, Collections.emptyList());
        PastAppointmentItem row = (PastAppointmentItem) past.getItems().get(0);
        List<String> heard = new ArrayList<>();
        viewModel.arrivalCheckInEvent.bind(this, (test, appointment) -> heard.add("check in " + appointment.getCsn()));
        viewModel.avsWebViewEvent.bind(this, (test, appointment) -> heard.add("summary " + appointment.getCsn()));

        row.onCheckInTapped();
        row.onDetailsTapped();
        assertEquals(Arrays.asList("check in 101", "summary 101"), heard);
    }

    /**
     * The appointment is written to a parcel and read back. The mechanism values 2, 1 and 3 must
     * come out as beacons, geolocation and user-initiated, and the summary link must survive the
     * copy.
     */
    @Test
    public void selfArrivalMechanismAndSummaryLinkAreReadAndKeptInAParcel() {
        Appointment beacon = appointment("201", "<SelfArrivalMechanism>2</SelfArrivalMechanism><AvsUrl>https://avs.example/201</AvsUrl>");
        android.os.Parcel parcel = android.os.Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        // The read must start from position zero; without the rewind it would begin at the end of
        // the written data.
        parcel.setDataPosition(0);
        Appointment copy = Appointment.CREATOR.createFromParcel(parcel);

        // assertSame suits these results because each mechanism is a single enum constant.
        assertSame(WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS, copy.getSelfArrivalMechanism());
        assertEquals("https://avs.example/201", copy.getAvsUrl());
        assertSame(WPAppointmentSelfArrivalMechanism.GEOLOCATION, appointment("202", "<SelfArrivalMechanism>1</SelfArrivalMechanism>").getSelfArrivalMechanism());
        assertSame(WPAppointmentSelfArrivalMechanism.USER_INITIATED, appointment("203", "<SelfArrivalMechanism>3</SelfArrivalMechanism>").getSelfArrivalMechanism());
    }
}
