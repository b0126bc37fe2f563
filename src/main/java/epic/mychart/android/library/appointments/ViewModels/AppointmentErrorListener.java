package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.HttpResponse;

/**
 * The failures a section of the appointment details reports.
 */
public interface AppointmentErrorListener {
    void onCancelError(HttpResponse errorResponse);

    void onListError(HttpResponse errorResponse);

    /**
     * Unlike the other two errors, this one also names its appointment.
     */
    void onInfoEvent(HttpResponse errorResponse, Appointment appointment);
}
