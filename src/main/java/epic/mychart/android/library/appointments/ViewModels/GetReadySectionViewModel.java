package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * What to do before the visit: questionnaires and eCheck-in steps.
 */
public class GetReadySectionViewModel extends FutureDetailsSectionViewModel {
    @Override
    public void load(SectionLoadParams params) {
        Appointment appointment = params.getAppointment();
        title.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_get_ready_title));
        text.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_get_ready_text,
                appointment.getQuestionnaires().size(), appointment.getCheckInSteps().size()));
    }
}
