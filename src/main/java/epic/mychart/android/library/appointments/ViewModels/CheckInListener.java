package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * The check-in and arrival requests of a section.
 */
public interface CheckInListener {
    void onCheckInInfo(Appointment appointment);

    /**
     * Both calls carry the appointment in question.
     */
    void onArrival(Appointment appointment);
}
