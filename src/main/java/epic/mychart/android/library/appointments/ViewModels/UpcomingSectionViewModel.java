package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shows the visits of today, first in the list.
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
        if (delegate instanceof UpcomingSectionDelegate) {
            this.delegate = (UpcomingSectionDelegate) delegate;
        }
    }

    @Override
    public void showLoading() {
        items.removeAll();
    }

    @Override
    public void showError() {
        items.removeAll();
    }

    @Override
    public boolean isEnabled() {
        return AppSession.isFeatureEnabled("APPTREVIEW");
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments,
                                     List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations,
                                     List<Appointment> inProgressAppointments) {
        Calendar endOfToday = Calendar.getInstance();
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        endOfToday.set(Calendar.MINUTE, 59);
        List<AppointmentListItem> newItems = new ArrayList<>();
        for (Appointment appointment : upcomingAppointments) {
            Date date = appointment.getDateTimeWithTime();
            if (date != null && date.before(endOfToday.getTime())) {
                newItems.add(new FutureAppointmentItem(appointment, this));
            }
        }
        items.setList(newItems);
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
