package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the visits that have a wait-list offer of an earlier slot.
 */
public class OffersSectionViewModel extends SectionViewModelManager.UpcomingSectionManager implements FutureAppointmentItem.Listener {
    public interface OffersSectionDelegate extends SectionDelegate {
        void onWaitListEntryRemoved(WaitListEntry waitListEntry);

        void onWaitListEntrySelected(WaitListEntry waitListEntry);

        void onShowWaitListOffer(Appointment appointment);
    }

    private OffersSectionDelegate delegate;

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof OffersSectionDelegate) {
            this.delegate = (OffersSectionDelegate) delegate;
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
        return AppSession.isFeatureEnabled("APPTWAITLIST");
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments,
                                     List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations,
                                     List<Appointment> inProgressAppointments) {
        List<AppointmentListItem> newItems = new ArrayList<>();
        for (Appointment appointment : upcomingAppointments) {
            if (appointment.getWaitListEntry() != null) {
                newItems.add(new FutureAppointmentItem(appointment, this));
            }
        }
        items.setList(newItems);
    }

    /** The wait-list entry of the visit, or null when it has no offer. */
    public WaitListEntry getWaitListEntry(Appointment appointment) {
        return appointment == null ? null : appointment.getWaitListEntry();
    }

    @Override
    public void onCheckInTapped(AppointmentListItem item, Appointment appointment) {
        if (delegate != null) {
            delegate.onShowWaitListOffer(appointment);
        }
    }

    @Override
    public void onAppointmentRescheduled(Appointment appointment) {
        if (delegate != null) {
            delegate.onShowWaitListOffer(appointment);
        }
    }
}
