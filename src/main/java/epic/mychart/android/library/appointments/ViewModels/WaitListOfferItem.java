/*
 * Holds one appointment and its wait-list entry for a list row and turns the row's three taps into
 * listener calls. A plain tap passes the appointment, while accept and decline pass the entry.
 * OffersSectionViewModel builds these items with itself as the listener, so accept and decline
 * reach its delegate as select and remove. The listener must be set, because each tap calls it
 * directly.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;

/**
 * A row of a visit with a wait-list offer of an earlier time, which the patient accepts or
 * declines.
 */
public class WaitListOfferItem implements AppointmentListItem {
    public interface Listener {
        void onOfferTapped(Appointment appointment);

        void onOfferAccepted(WaitListEntry entry);

        void onOfferDeclined(WaitListEntry entry);
    }

    private final Appointment appointment;
    private final WaitListEntry entry;
    private final Listener listener;

    public WaitListOfferItem(Appointment appointment, WaitListEntry entry, Listener listener) {
        this.appointment = appointment;
        this.entry = entry;
        this.listener = listener;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public WaitListEntry getWaitListEntry() {
        return entry;
    }

    public void onTapped() {
        listener.onOfferTapped(appointment);
    }

    public void onAccept() {
        listener.onOfferAccepted(entry);
    }

    public void onDecline() {
        listener.onOfferDeclined(entry);
    }
}
