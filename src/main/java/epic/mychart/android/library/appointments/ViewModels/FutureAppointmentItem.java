/*
 * A list row wrapping one appointment. Each tap method forwards to the listener with that
 * appointment, and check-in also passes the row itself.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * A row of an upcoming appointment.
 */
public class FutureAppointmentItem implements AppointmentListItem {
    /**
     * The two defaulted methods do nothing unless overridden, so a listener needs to implement
     * only the first two.
     */
    public interface Listener {
        void onCheckInTapped(AppointmentListItem item, Appointment appointment);

        void onAppointmentRescheduled(Appointment appointment);

        /** The organization of an other organization's visit was tapped. */
        default void onOrganizationTapped(Appointment appointment) {
        }

        /** Cancelling the visit was asked for. */
        default void onCancelTapped(Appointment appointment) {
        }
    }

    private final Appointment appointment;
    private final Listener listener;

    /**
     * listener must be non-null, because every tap method calls it without a check.
     */
    public FutureAppointmentItem(Appointment appointment, Listener listener) {
        this.appointment = appointment;
        this.listener = listener;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void onCheckInTapped() {
        listener.onCheckInTapped(this, appointment);
    }

    public void onOrganizationTapped() {
        listener.onOrganizationTapped(appointment);
    }

    public void onCancelTapped() {
        listener.onCancelTapped(appointment);
    }

    /**
     * A plain tap on the row is reported through onAppointmentRescheduled.
     */
    public void onTapped() {
        listener.onAppointmentRescheduled(appointment);
    }
}
