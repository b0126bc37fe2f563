/*
 * Offers a visit's two eCheck-in choices, checking in online or the steps after check-in, as a
 * choice list on the shared appointment popup. It hands the picked one to a listener together with
 * the appointment. The factory binds the appointment and the listener, and the position of the
 * pick decides which listener method runs.
 */
package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * The eCheck-in choices of a visit: check in online, or the steps after the visit.
 */
public class EcheckinPopup extends CompositeAppointmentPopup {
    public interface Listener extends CompositeAppointmentPopup.Listener {
        void openWebCheckInOnline(Appointment appointment);

        void openWebPostCheckIn(Appointment appointment);
    }

    private Listener listener;

    public static EcheckinPopup newInstance(Appointment appointment, Listener listener) {
        EcheckinPopup popup = withAppointment(new EcheckinPopup(), appointment);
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
        return R.string.wp_appointment_echeckin_required_title;
    }

    @Override
    protected List<String> getChoices() {
        // The order fixes the positions: online check-in is position 0 and post check-in is
        // position 1.
        List<String> choices = new ArrayList<>();
        choices.add(getString(R.string.wp_appointment_echeckin_online));
        choices.add(getString(R.string.wp_appointment_echeckin_post));
        return choices;
    }

    @Override
    protected void onChoice(int index) {
        Appointment appointment = getAppointment();
        // With no listener or no appointment, the pick is ignored.
        if (listener == null || appointment == null) {
            return;
        }
        // Only position 0 opens online check-in; any other position opens the post-check-in steps.
        if (index == 0) {
            listener.openWebCheckInOnline(appointment);
        } else {
            listener.openWebPostCheckIn(appointment);
        }
    }
}
