/*
 * Holds one past appointment for a list row and turns the row's taps into listener calls, each
 * passing the held appointment. Each tap method calls the listener directly, so the listener must
 * be set.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * A row of a past appointment.
 */
public class PastAppointmentItem implements AppointmentListItem {
    public interface Listener {
        void onPastAppointmentTapped(Appointment appointment);

        void onPastAppointmentDetailsTapped(Appointment appointment);

        void onPastAppointmentCheckInTapped(Appointment appointment);

        /**
         * No method of this item calls this one, and unlike the other callbacks it takes no
         * appointment.
         */
        void onPastRefreshTapped();
    }

    private final Appointment appointment;
    private final Listener listener;

    public PastAppointmentItem(Appointment appointment, Listener listener) {
        this.appointment = appointment;
        this.listener = listener;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void onTapped() {
        listener.onPastAppointmentTapped(appointment);
    }

    public void onDetailsTapped() {
        listener.onPastAppointmentDetailsTapped(appointment);
    }

    public void onCheckInTapped() {
        listener.onPastAppointmentCheckInTapped(appointment);
    }
}
