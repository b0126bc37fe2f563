/*
 * Builds the get-ready section of an appointment's details from the appointment that load
 * receives: a title, a text that counts the questionnaires and check-in steps, and a list of
 * buttons. Each button wraps a call to the parent view model, so a tap runs through
 * SectionAction.run to the parent. The list is published once, after every button has been
 * gathered.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.utilities.AppointmentFilters;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.AppSession;

import java.util.ArrayList;
import java.util.List;

/**
 * What to do before the visit: eCheck-in, questionnaires, the copay and the visit's links.
 */
public class GetReadySectionViewModel extends FutureDetailsSectionViewModel {
    @Override
    public void load(SectionLoadParams params) {
        final Appointment appointment = params.getAppointment();
        title.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_get_ready_title));
        // The questionnaire count goes before the check-in step count, so the string's
        // placeholders must keep that order; two questionnaires and no steps pass 2 and 0.
        text.setValue(new LocalizedText.ResourceText(R.string.wp_appointment_get_ready_text,
                appointment.getQuestionnaires().size(), appointment.getCheckInSteps().size()));
        // Buttons are added in a fixed order: eCheck-in, questionnaires, copay, then features. An
        // appointment with none of these gets an empty list.
        List<SectionAction> list = new ArrayList<>();
        if (AppointmentFilters.isECheckInAvailable(appointment)) {
            list.add(new SectionAction(R.string.wp_appointment_echeckin_online, () -> parent.onCheckIn(appointment)));
        }
        if (!appointment.getQuestionnaires().isEmpty()) {
            list.add(new SectionAction(R.string.wp_appointment_questionnaires_title, () -> parent.questionnairePopupEvent.fire(appointment)));
        }
        if (appointment.getCopay() != null) {
            list.add(new SectionAction(R.string.wp_appointment_copay_title, () -> parent.onPaymentDetail(appointment)));
        }
        // the organization's features the visit links to (loaded with the appointment links)
        Object features = AppSession.getValue("keep_customFeatures");
        // The session value is read without a type, so a missing value or anything that is not a
        // List adds no feature buttons. A feature whose id is among the appointment's additional
        // actions gets a button labelled with its plain name, not a resource.
        if (features instanceof List) {
            for (Object item : (List<?>) features) {
                CustomFeature feature = (CustomFeature) item;
                if (appointment.getAdditionalActions().contains(feature.getId())) {
                    list.add(new SectionAction(new LocalizedText.PlainText(feature.getName()),
                            () -> parent.onFeatureEvent(feature, new ArrayList<>())));
                }
            }
        }
        actions.setValue(list);
    }
}
