/*
 * Builds the section of upcoming appointments that have a pending wait-list offer, and keeps those
 * offers for later lookups. On each load, onAppointmentsLoaded first rebuilds the offers map from
 * the wait-list entries. It then walks the upcoming appointments and makes a WaitListOfferItem for
 * each one whose CSN matches an offer. getWaitListEntry reads the same map, so its answer reflects
 * the last load. Row taps, accepts and declines pass straight to the delegate set through
 * setDelegate, and they are dropped while no delegate is set.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.sections.header.SectionHeaderState;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.AppSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the visits for which the wait list offers an earlier time; the patient accepts or
 * declines the offer from the row, or opens the visit with its offer.
 */
public class OffersSectionViewModel extends SectionViewModelManager.UpcomingSectionManager implements WaitListOfferItem.Listener {
    public interface OffersSectionDelegate extends SectionDelegate {
        void onWaitListEntryRemoved(WaitListEntry waitListEntry);

        void onWaitListEntrySelected(WaitListEntry waitListEntry);

        void onShowWaitListOffer(Appointment appointment);
    }

    private OffersSectionDelegate delegate;
    /** The offers by the CSN of the visit they would move. */
    private final Map<String, WaitListEntry> offers = new HashMap<>();

    public OffersSectionViewModel() {
        header.setValue(new SectionHeaderState(new LocalizedText.ResourceText(R.string.wp_appointments_list_offers_section_title)));
    }

    @Override
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof OffersSectionDelegate) {
            this.delegate = (OffersSectionDelegate) delegate;
        }
    }

    @Override
    public boolean isEnabled() {
        // This replaces the base's APPTREVIEW check, so this section depends on the wait-list
        // feature alone.
        return AppSession.isFeatureEnabled("APPTWAITLIST");
    }

    @Override
    public void onAppointmentsLoaded(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments,
                                     List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations,
                                     List<Appointment> inProgressAppointments) {
        // The map is cleared first so that offers from an earlier load no longer show up in
        // getWaitListEntry.
        offers.clear();
        for (WaitListEntry entry : waitListEntries) {
            // Entries with no offer or no CSN cannot match a visit and are skipped. When two
            // entries share a CSN, the later one wins because put overwrites.
            if (entry.hasOffer() && entry.getCsn() != null) {
                offers.put(entry.getCsn(), entry);
            }
        }
        List<AppointmentListItem> newItems = new ArrayList<>();
        for (Appointment appointment : upcomingAppointments) {
            // Rows follow the order of the upcoming list, not the wait list. With offers for CSNs
            // C and A and visits A, B, C, the rows are A then C, and B gets no row.
            WaitListEntry entry = offers.get(appointment.getCsn());
            if (entry != null) {
                newItems.add(new WaitListOfferItem(appointment, entry, this));
            }
        }
        items.setList(newItems);
    }

    /** The wait-list offer for the visit, or null when it has none. */
    public WaitListEntry getWaitListEntry(Appointment appointment) {
        // Because no entry is stored under a null CSN, a visit without a CSN also gives null, as
        // does one with no offer from the last load.
        return appointment == null ? null : offers.get(appointment.getCsn());
    }

    @Override
    public void onOfferTapped(Appointment appointment) {
        if (delegate != null) {
            delegate.onShowWaitListOffer(appointment);
        }
    }

    @Override
    public void onOfferAccepted(WaitListEntry entry) {
        // Accepting an offer reaches the delegate as selecting the entry.
        if (delegate != null) {
            delegate.onWaitListEntrySelected(entry);
        }
    }

    @Override
    public void onOfferDeclined(WaitListEntry entry) {
        // Declining an offer reaches the delegate as removing the entry.
        if (delegate != null) {
            delegate.onWaitListEntryRemoved(entry);
        }
    }
}
