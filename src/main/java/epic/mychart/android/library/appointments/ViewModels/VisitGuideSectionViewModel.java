/*
 * Fills the rows on each load with a FutureAppointmentItem for every upcoming appointment whose
 * hasPvg is true, in the upcoming list's order, and ignores the other lists. The row's check-in
 * and reschedule callbacks both end in the delegate's onShowVisitGuide, so any call that reaches
 * this listener opens the visit guide without passing the appointment on. Calls are dropped until
 * setDelegate receives a VisitGuideSectionDelegate.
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
 * Shows the upcoming visits that have a visit guide, first in the list.
 */
public class VisitGuideSectionViewModel extends SectionViewModelManager.UpcomingSectionManager implements FutureAppointmentItem.Listener {
    public interface VisitGuideSectionDelegate extends SectionDelegate {
        void onShowVisitGuide();
    }

    private VisitGuideSectionDelegate delegate;

    public VisitGuideSectionViewModel() {
        header.setValue(new SectionHeaderState(new LocalizedText.ResourceText(R.string.wp_appointments_list_visit_guide_section_title)));
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof VisitGuideSectionDelegate) {
            this.delegate = (VisitGuideSectionDelegate) delegate;
        }
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments,
                                     List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations,
                                     List<Appointment> inProgressAppointments) {
        List<AppointmentListItem> newItems = new ArrayList<>();
        for (Appointment appointment : upcomingAppointments) {
            if (appointment.hasPvg()) {
                newItems.add(new FutureAppointmentItem(appointment, this));
            }
        }
        // The rows are replaced as a whole, so when no visit has a guide the section has no rows.
        items.setList(newItems);
    }

    @Override
    public void onCheckInTapped(AppointmentListItem item, Appointment appointment) {
        // The check-in callback takes the same path as a row tap, so both open the guide.
        onAppointmentRescheduled(appointment);
    }

    /** A tapped row opens the visit guide. */
    @Override
    public void onAppointmentRescheduled(Appointment appointment) {
        if (delegate != null) {
            delegate.onShowVisitGuide();
        }
    }
}
