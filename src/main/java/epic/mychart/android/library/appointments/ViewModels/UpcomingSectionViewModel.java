/*
 * Watches each load for the case where the patient has no appointments and tells the delegate.
 * onAppointmentsLoaded checks the past, upcoming and in-progress lists, and the wait-list and
 * organization lists play no part. The check-in and reschedule callbacks from
 * FutureAppointmentItem.Listener go to the delegate's eCheck-in and reschedule calls. Everything
 * is dropped while no UpcomingSectionDelegate is set. The header and rows keep their starting
 * values because this class never sets them.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

/**
 * Reports when the patient has no visits at all; the upcoming visits themselves show in the
 * future section, so this section has no rows of its own.
 */
public class UpcomingSectionViewModel extends SectionViewModelManager.UpcomingSectionManager implements FutureAppointmentItem.Listener {
    public interface UpcomingSectionDelegate extends SectionDelegate {
        void onRescheduleAppointment(Appointment appointment);

        void onEmptyState();

        void onShowAppointmentDetails(Appointment appointment);

        void onCancelAppointment(Appointment appointment, AppointmentService.AppointmentCancellationType cancellationType);

        void onECheckIn(Appointment appointment);
    }

    private UpcomingSectionDelegate delegate;

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        // Other delegate types are ignored, which keeps the previous delegate.
        if (delegate instanceof UpcomingSectionDelegate) {
            this.delegate = (UpcomingSectionDelegate) delegate;
        }
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments,
                                     List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations,
                                     List<Appointment> inProgressAppointments) {
        // All three lists must be empty: one past visit alone, for example, suppresses the empty
        // state, while wait-list entries do not count. The empty state is reported again on every
        // load that meets this condition.
        if (delegate != null && upcomingAppointments.isEmpty() && pastAppointments.isEmpty() && inProgressAppointments.isEmpty()) {
            delegate.onEmptyState();
        }
    }

    @Override
    public void onCheckInTapped(AppointmentListItem item, Appointment appointment) {
        if (delegate != null) {
            delegate.onECheckIn(appointment);
        }
    }

    @Override
    public void onAppointmentRescheduled(Appointment appointment) {
        if (delegate != null) {
            delegate.onRescheduleAppointment(appointment);
        }
    }
}
