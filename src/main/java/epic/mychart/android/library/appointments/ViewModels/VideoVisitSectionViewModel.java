/*
 * Sets the video section's title and a text that follows the visit. load picks the ready or
 * not-ready text from whether the visit can be joined, and the start and end calls then replace
 * only the text. A later load puts the ready or not-ready text back, whatever was shown before.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * The video visit: whether it can be joined and whether it is under way.
 */
public class VideoVisitSectionViewModel extends FutureDetailsSectionViewModel {
    @Override
    public void load(SectionLoadParams params) {
        title.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_video_section_title));
        text.setValue(new LocalizedText.ResourceText(params.getAppointment().canJoinVideoVisit()
                ? R.string.wp_appointment_video_section_ready : R.string.wp_appointment_video_section_not_ready));
    }

    public void onVideoVisitStarted() {
        text.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_video_section_started));
    }

    public void onVideoVisitEnded() {
        text.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_video_section_ended));
    }
}
