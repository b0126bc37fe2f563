/*
 * Builds the offer section from the appointment's wait-list entry. It sets a fixed title, a text
 * that names the offered time when there is one, and two buttons that call the parent.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.LocalizedText;

import java.text.DateFormat;
import java.util.Arrays;

/**
 * The wait-list offer of an earlier time for the visit, which the patient accepts or declines.
 */
public class WaitListOfferSectionViewModel extends FutureDetailsSectionViewModel {
    @Override
    public void load(SectionLoadParams params) {
        final WaitListEntry entry = params.getAppointment().getWaitListEntry();
        title.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_offer_response_title));
        if (entry.getOfferDateTime() != null) {
            // The offered time is formatted with the default locale's medium date style and short
            // time style.
            String offered = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(entry.getOfferDateTime());
            text.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_waitlist_offer_text, offered));
        } else {
            text.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_waitlist_section_text));
        }
        // Accept calls onWaitListOffer and decline calls onWaitListEvent on the parent, both with
        // the same entry. Arrays.asList gives a fixed-size list.
        actions.setValue(Arrays.asList(
                new SectionAction(R.string.wp_appointments_list_accept_offer_button, () -> parent.onWaitListOffer(entry)),
                new SectionAction(R.string.wp_appointments_list_decline_offer_button, () -> parent.onWaitListEvent(entry))));
    }
}
