package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Where a section of the appointment details sends the screen.
 */
public interface AppointmentNavigationListener {
    void onRefresh();

    void onReload();

    void onClose();

    /**
     * Both appointment calls name the visit the section shows.
     */
    void onPaymentDetail(Appointment appointment);

    void onArrivalRequested(Appointment appointment);
}
