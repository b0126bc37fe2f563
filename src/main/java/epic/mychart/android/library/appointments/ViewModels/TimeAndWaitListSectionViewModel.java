/*
 * Builds the time-and-place section of an appointment's details, with its buttons, and keeps the
 * load parameters so refresh can rebuild everything from the same appointment. The text is
 * computed from a context when it is shown, so it reads the department and date at that moment.
 * Buttons are chosen from the appointment, the cancellation type from AppointmentService, arrival
 * support, onboarding state and the MESSAGING feature. Each button runs a call on the parent view
 * model.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.utilities.AppointmentFilters;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.AppointmentModeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The visit's type, date and place, with what the patient can do about them: add it to the
 * calendar, find the place, change or cancel it, check in on arrival, set arrival up, and
 * message the clinic.
 */
public class TimeAndWaitListSectionViewModel extends FutureDetailsSectionViewModel {
    private SectionLoadParams params;

    @Override
    public void load(SectionLoadParams params) {
        this.params = params;
        final Appointment appointment = params.getAppointment();
        title.setValue(appointment.getVisitType());
        text.setValue(new LocalizedText.StringProviderText(context -> {
            String department = appointment.getDepartmentName();
            // A missing date becomes an empty string. A missing department skips the format, so
            // the text is just the date; with no date and no department, the text is empty.
            String date = appointment.getDateText() == null ? "" : appointment.getDateText();
            return department == null ? date : context.getString(R.string.wp_appointment_time_and_place, date, department);
        }));

        List<SectionAction> list = new ArrayList<>();
        // The calendar button is always added, so the action list is never empty.
        list.add(new SectionAction(R.string.wp_calendar_prompt_title, () -> parent.addToCalendarEvent.fire(appointment)));
        // Coordinates of exactly 0,0 count as no location. A place with either coordinate non-zero
        // gets a directions button.
        if (appointment.getLatLng().latitude != 0 || appointment.getLatLng().longitude != 0) {
            list.add(new SectionAction(R.string.wp_appointment_directions, () -> parent.onLocationEvent(appointment.getDepartmentName(), appointment.getLatLng())));
        }
        AppointmentService.AppointmentCancellationType cancellation = AppointmentService.getCancellationType(appointment);
        // One change button covers both rescheduling and cancelling, and it is added when either
        // is possible, so a visit that can only be cancelled still gets it.
        if (appointment.canReschedule() || cancellation != AppointmentService.AppointmentCancellationType.NONE) {
            list.add(new SectionAction(R.string.wp_appointment_change_title, () -> parent.changeOptionsEvent.fire()));
        }
        // At most one check-in button is added. The check-in flow is used when the visit has
        // arrival components or should show check-in info. Otherwise, a visit that is eligible for
        // arrival gets the plain arrival request.
        if (AppointmentFilters.hasComponentsForArrival(appointment) || AppointmentRouteChecker.shouldShowCheckInInfo(appointment)) {
            list.add(new SectionAction(R.string.wp_appointments_list_check_in_button, () -> parent.onCheckInRequired(appointment)));
        } else if (AppointmentFilters.isEligibleForArrival(appointment)) {
            list.add(new SectionAction(R.string.wp_appointments_list_check_in_button, () -> parent.onArrivalRequested(appointment)));
        }
        // Arrival setup is offered only while onboarding is incomplete, so a refresh after
        // onboarding finishes drops this button.
        if (AppointmentFilters.isEligibleForArrival(appointment) && AppointmentModeUtil.isArrivalSupported(AppSession.getCurrentPatient())
                && !AppointmentModeUtil.isOnboardingComplete()) {
            list.add(new SectionAction(R.string.wp_appointment_arrival_permissions_activity_title, () -> parent.arrivalSetupEvent.fire()));
        }
        if (AppSession.isFeatureEnabled("MESSAGING")) {
            list.add(new SectionAction(R.string.wp_appointment_messages, () -> parent.messagesEvent.fire(appointment)));
        }
        actions.setValue(list);
    }

    /** Shows the section again from the appointment it was loaded with. */
    public void refresh() {
        // Before the first load there is nothing to rebuild, so refresh does nothing.
        if (params != null) {
            load(params);
        }
    }
}
