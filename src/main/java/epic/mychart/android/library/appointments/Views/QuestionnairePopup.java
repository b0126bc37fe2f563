/*
 * Lists a visit's questionnaires by name on the shared appointment popup. Any pick asks a listener
 * to show the visit's questionnaires, using the visit's CSN and organization. The choices are read
 * from the bound appointment each time getChoices runs.
 */
package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Questionnaire;

import java.util.ArrayList;
import java.util.List;

/**
 * The questionnaires to fill in before a visit; each opens the visit's questionnaires page.
 */
public class QuestionnairePopup extends CompositeAppointmentPopup {
    public interface Listener extends CompositeAppointmentPopup.Listener {
        void showQuestionnaires(String contactCSN, OrganizationInfo orgInfo);
    }

    private Listener listener;

    public static QuestionnairePopup newInstance(Appointment appointment, Listener listener) {
        QuestionnairePopup popup = withAppointment(new QuestionnairePopup(), appointment);
        popup.setListener(listener);
        return popup;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected CompositeAppointmentPopup.Listener getListener() {
        return listener;
    }

    @Override
    protected int getTitle() {
        return R.string.wp_appointment_questionnaires_title;
    }

    @Override
    protected List<String> getChoices() {
        List<String> choices = new ArrayList<>();
        Appointment appointment = getAppointment();
        // Without an appointment the list stays empty rather than failing. Otherwise it holds one
        // entry per questionnaire, in the appointment's order.
        if (appointment != null) {
            for (Questionnaire questionnaire : appointment.getQuestionnaires()) {
                choices.add(questionnaire.getName());
            }
        }
        return choices;
    }

    @Override
    protected void onChoice(int index) {
        Appointment appointment = getAppointment();
        if (listener != null && appointment != null) {
            listener.showQuestionnaires(appointment.getCsn(), appointment.getOrgInfo());
        }
    }
}
