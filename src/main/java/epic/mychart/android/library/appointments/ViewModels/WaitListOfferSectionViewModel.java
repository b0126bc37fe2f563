package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * The wait-list offer of an earlier slot for the visit.
 */
public class WaitListOfferSectionViewModel extends FutureDetailsSectionViewModel {
    @Override
    public void load(SectionLoadParams params) {
        title.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_offer_response_title));
        text.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_waitlist_section_text));
    }
}
