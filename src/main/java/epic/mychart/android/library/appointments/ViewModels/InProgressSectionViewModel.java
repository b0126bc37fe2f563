/*
 * Turns each load's in-progress appointments into list rows and hands the calls from those rows to
 * the screen's delegate. The constructor sets the header once. onAppointmentsLoaded rebuilds the
 * rows from the in-progress list alone and ignores the past, upcoming, wait-list and organization
 * lists. Each row is a FutureAppointmentItem with this object as its listener, so the row's
 * callbacks land in onCheckInTapped and onAppointmentRescheduled, which forward to the delegate's
 * eCheck-in and details calls. Until setDelegate receives an InProgressSectionDelegate, these
 * calls do nothing.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.sections.header.SectionHeaderState;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the visits under way: started and not ended, or the patient has arrived.
 */
public class InProgressSectionViewModel extends SectionViewModelManager.UpcomingSectionManager implements FutureAppointmentItem.Listener {
    public interface InProgressSectionDelegate extends SectionDelegate {
        void onShowAppointmentDetails(Appointment appointment);

        void onECheckIn(Appointment appointment);
    }

    private InProgressSectionDelegate delegate;

    public InProgressSectionViewModel() {
        header.setValue(new SectionHeaderState(new LocalizedText.ResourceText(R.string.wp_appointments_list_in_progress_section_title)));
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        // A delegate of any other SectionDelegate type is ignored, which leaves the previous
        // delegate, or null, in place.
        if (delegate instanceof InProgressSectionDelegate) {
            this.delegate = (InProgressSectionDelegate) delegate;
        }
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments,
                                     List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations,
                                     List<Appointment> inProgressAppointments) {
        List<AppointmentListItem> newItems = new ArrayList<>();
        for (Appointment appointment : inProgressAppointments) {
            newItems.add(new FutureAppointmentItem(appointment, this));
        }
        // The rows are replaced as a whole, so an empty in-progress list leaves the section with
        // no rows.
        items.setList(newItems);
    }

    @Override
    public void onCheckInTapped(AppointmentListItem item, Appointment appointment) {
        if (delegate != null) {
            delegate.onECheckIn(appointment);
        }
    }

    @Override
    public void onAppointmentRescheduled(Appointment appointment) {
        // This section answers the row's reschedule callback by showing the appointment's details.
        if (delegate != null) {
            delegate.onShowAppointmentDetails(appointment);
        }
    }
}
