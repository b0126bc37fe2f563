package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Which screen a check-in request leads to.
 */
public final class AppointmentRouteChecker {
    private AppointmentRouteChecker() {
    }

    /** A patient who already signed in or checked in sees the check-in information. */
    public static boolean shouldShowCheckInInfo(Appointment appointment) {
        // Returns false for every appointment that is not active.
        return appointment.isActive();
    }
}
