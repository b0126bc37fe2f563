/*
 * Lists the wait-list section's callbacks. Declining takes the appointment, while the offer and
 * event callbacks take the wait-list entry.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;

/**
 * The wait-list section's requests.
 */
public interface WaitListListener {
    void onOfferDeclined(Appointment appointment);

    void onWaitListOffer(WaitListEntry entry);

    void onWaitListEvent(WaitListEntry entry);
}
