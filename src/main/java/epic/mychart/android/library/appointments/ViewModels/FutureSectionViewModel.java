/*
 * Drives the list section for future appointments. It receives the upcoming list from the list
 * view model and shows at most four rows at first, keeping any others in pendingAppointments
 * behind a show-more row until that row is tapped. Taps on rows are forwarded to the
 * FutureSectionDelegate when one is set. Showing loading or an error clears the held-back
 * appointments, so a later show-more tap can't add rows from an older load.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.sections.header.SectionHeaderState;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppSession;

import java.util.ArrayList;
import java.util.List;

public class FutureSectionViewModel extends SectionViewModelManager.UpcomingSectionManager implements FutureAppointmentItem.Listener, ShowMoreItem.Listener {
    public interface FutureSectionDelegate extends SectionDelegate {
        void onFutureAppointmentSelected(Appointment appointment);
        void onAppointmentCheckIn(Appointment appointment);
        void onOrganizationInfo(Appointment appointment);
        void onCancelAppointment(Appointment appointment, AppointmentService.AppointmentCancellationType cancellationType);
    }

    private FutureSectionDelegate delegate;
    private final List<Appointment> pendingAppointments;
    private final int titleResId = R.string.wp_appointments_list_future_section_title;

    public FutureSectionViewModel() {
        pendingAppointments = new ArrayList<>();
        header.setValue(new SectionHeaderState(new LocalizedText.ResourceText(titleResId)));
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        // A delegate that doesn't implement FutureSectionDelegate is ignored, and any earlier
        // delegate is kept.
        if (delegate instanceof FutureSectionDelegate) {
            this.delegate = (FutureSectionDelegate) delegate;
        }
    }

    @Override
    public void showLoading() {
        items.setList(new ArrayList<AppointmentListItem>() {{
            add(new LoadingItem());
        }});

        // Clearing here stops a stale show-more row from adding appointments from the previous
        // load.
        pendingAppointments.clear();
    }

    @Override
    public void showError() {
        items.setList(new ArrayList<AppointmentListItem>() {{
            add(new MessageItem(new LocalizedText.ResourceText(R.string.wp_generic_data_cannot_be_loaded_message)));
        }});

        pendingAppointments.clear();
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments, List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations, List<Appointment> inProgressAppointments) {
        // Only the upcoming list and organizations are used; in-progress appointments and
        // wait-list entries are not shown here.
        SectionHeaderState currentState = new SectionHeaderState(new LocalizedText.ResourceText(titleResId), organizations, new LocalizedText.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title));
        header.setValue(currentState);
        List<AppointmentListItem> newItems;
        pendingAppointments.clear();
        newItems = new ArrayList<>();

        if (upcomingAppointments.size() > 0) {
            for (int i = 0; i < upcomingAppointments.size(); i++) {
                // Show the first three appointments, or all four if there are exactly four.
                // The rest are held back behind a show more item.
                if (i < 3 || i == 3 && upcomingAppointments.size() == 4) {
                    // For example, 5 appointments show items 0 to 2 and hold 3 and 4 behind
                    // show-more, while 4 appointments show all four and add no show-more row.
                    newItems.add(new FutureAppointmentItem(upcomingAppointments.get(i), this));
                } else {
                    pendingAppointments.add(upcomingAppointments.get(i));
                }
            }
            if (pendingAppointments.size() > 0) {
                newItems.add(new ShowMoreItem(this));
            }
        } else if (pastAppointments.size() == 0) {
            newItems.add(new MessageItem(new LocalizedText.ResourceText(R.string.wp_appointments_list_future_list_no_appointments_message)));
        }

        items.setList(newItems);
    }

    @Override
    public void onOrganizationTapped(Appointment appointment) {
        if (delegate != null) {
            delegate.onOrganizationInfo(appointment);
        }
    }

    @Override
    public void onCancelTapped(Appointment appointment) {
        if (delegate != null) {
            // AppointmentService picks the cancellation type, and the list view model turns it
            // into a direct, request or call event.
            delegate.onCancelAppointment(appointment, AppointmentService.getCancellationType(appointment));
        }
    }

    @Override
    public void onShowMoreTapped(ShowMoreItem pendingItem) {
        addPendingAppointments();
    }

    @Override
    public void onCheckInTapped(AppointmentListItem item, Appointment appointment) {
        if (delegate == null) {
            return;
        }
        delegate.onAppointmentCheckIn(appointment);
    }

    @Override
    public boolean isEnabled() {
        // The section is active only while the APPTREVIEW feature is enabled.
        return AppSession.isFeatureEnabled("APPTREVIEW");
    }

    private void addPendingAppointments() {
        List<AppointmentListItem> newItems = new ArrayList<>();
        for (Appointment upcomingAppointment : pendingAppointments) {
            newItems.add(new FutureAppointmentItem(upcomingAppointment, this));
        }
        // When the last row is the show-more item, that single row is replaced by the held-back
        // appointments; otherwise they are added at the end.
        if (items.last() instanceof ShowMoreItem) {
            PEIndexRange range = new PEIndexRange(items.size() - 1, 1);
            items.replaceRange(range, newItems);
        } else {
            items.appendList(newItems);
        }
        // Cleared afterwards, so a second tap adds nothing.
        pendingAppointments.clear();
    }

    @Override
    public void onAppointmentRescheduled(Appointment appointment) {
        if (delegate == null) {
            return;
        }
        // A reschedule tap is reported as a selection of the appointment, not as a separate
        // reschedule callback.
        delegate.onFutureAppointmentSelected(appointment);
    }
}
