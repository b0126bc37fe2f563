/*
 * Drives the list section for past appointments. The list view model either replaces its rows on a
 * refresh through setPastAppointments or adds the next batch through appendPastAppointments. While
 * more data is expected, a single loading row stays at the end of the list. Row taps and load
 * requests go to the PastSectionDelegate when one is set. The section is enabled when any of three
 * past-visit features is on.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.sections.header.SectionHeaderState;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppSession;

import java.util.ArrayList;
import java.util.List;

public class PastSectionViewModel extends SectionViewModelManager.PastSectionManager implements PastAppointmentItem.Listener {
    public interface PastSectionDelegate {
        void onPastAppointmentCheckIn(Appointment appointment);
        void onPastLoading();
        void onPastRefreshed();
        void onPastAppointmentDetails(Appointment appointment);
        void onPastAppointmentSelected(Appointment appointment);
    }

    private PastSectionDelegate delegate;
    private final int titleResId = R.string.wp_appointments_list_past_section_title;

    public PastSectionViewModel() {
        header.setValue(new SectionHeaderState(new LocalizedText.ResourceText(titleResId)));
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        // A delegate that doesn't implement PastSectionDelegate is ignored, and any earlier
        // delegate is kept.
        if (delegate instanceof PastSectionDelegate) {
            this.delegate = (PastSectionDelegate)delegate;
        }
    }

    @Override
    public void showLoading() {
        items.setList(new ArrayList<AppointmentListItem>() {{
            add(new LoadingItem());
        }});
    }

    @Override
    public void showError() {
        items.setList(new ArrayList<AppointmentListItem>() {{
            add(new MessageItem(new LocalizedText.ResourceText(R.string.wp_generic_data_cannot_be_loaded_message)));
        }});
    }

    @Override
    public void setPastAppointments(List<Appointment> appointments, boolean isRefreshCompleted, List<OrganizationInfo> organizations) {
        SectionHeaderState currentState = new SectionHeaderState(new LocalizedText.ResourceText(titleResId), organizations, new LocalizedText.ResourceText(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title));
        // The header is rebuilt with the organizations on every refresh, while appending leaves
        // the header unchanged.
        header.setValue(currentState);

        // An empty result shows only the message, with no loading row even if loading is
        // incomplete.
        if (appointments.size() == 0) {
            items.setList(new ArrayList<AppointmentListItem>() {{
                add(new MessageItem(new LocalizedText.ResourceText(R.string.wp_appointments_list_no_past_appointments_message)));
            }});
        } else {
            List<AppointmentListItem> viewModels = toItems(appointments);
            // An incomplete load ends with a loading row, which appendPastAppointments later
            // replaces.
            if (!isRefreshCompleted) {
                viewModels.add(new LoadingItem());
            }
            items.setList(viewModels);
        }
    }

    @Override
    public void appendPastAppointments(List<Appointment> appointments, boolean isRefreshCompleted, List<OrganizationInfo> organizations) {
        // The organizations argument is not used when appending.
        List<AppointmentListItem> moreAppointments = new ArrayList<>(toItems(appointments));

        if (!isRefreshCompleted) {
            moreAppointments.add(new LoadingItem());
        }

        // Replacing the trailing loading row keeps at most one at the end; for example, rows P1,
        // P2 and Loading, appended with P3 while incomplete, become P1, P2, P3 and Loading.
        if (items.last() instanceof LoadingItem) {
            PEIndexRange range = new PEIndexRange(items.size() - 1, 1);
            items.replaceRange(range, moreAppointments);
        } else {
            items.appendList(moreAppointments);
        }
    }

    @Override
    public boolean isEnabled() {
        // Enabled when any one of RECENTAPPTS, RECENTVISITS or ADMISSIONS is on.
        return AppSession.isFeatureEnabled("RECENTAPPTS")
                || AppSession.isFeatureEnabled("RECENTVISITS")
                || AppSession.isFeatureEnabled("ADMISSIONS");
    }

    private List<AppointmentListItem> toItems(List<Appointment> appointments) {
        List<AppointmentListItem> items = new ArrayList<>();
        for (Appointment appointment : appointments) {
            items.add(new PastAppointmentItem(appointment, this));
        }
        return items;
    }

    @Override
    public void onPastAppointmentTapped(Appointment appointment) {
        if (delegate == null) {
            return;
        }
        delegate.onPastAppointmentSelected(appointment);
    }

    @Override
    public void onPastAppointmentDetailsTapped(Appointment appointment) {
        if (delegate == null) {
            return;
        }
        delegate.onPastAppointmentDetails(appointment);
    }

    @Override
    public void onPastAppointmentCheckInTapped(Appointment appointment) {
        if (delegate == null) {
            return;
        }
        delegate.onPastAppointmentCheckIn(appointment);
    }

    /**
     * Asks the delegate for more past rows, and in the list view model the results are appended.
     */
    public void refreshDelegate() {
        if (delegate == null) {
            return;
        }
        delegate.onPastLoading();
    }

    @Override
    public void onPastRefreshTapped() {
        if (delegate == null) {
            return;
        }
        // In the list view model this fires loadedEvent and loads nothing itself.
        delegate.onPastRefreshed();
    }
}
