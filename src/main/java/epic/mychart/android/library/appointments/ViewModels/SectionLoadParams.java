package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * What a section of the appointment details is built from.
 */
public class SectionLoadParams {
    private final Appointment appointment;
    private final boolean canShowTime;

    /**
     * The appointment is held as given, not copied, so sections built from one params share the
     * same object.
     */
    public SectionLoadParams(Appointment appointment, boolean canShowTime) {
        this.appointment = appointment;
        this.canShowTime = canShowTime;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    /** Location is on and may be read, so times that depend on travel can show. */
    public boolean canShowTime() {
        return canShowTime;
    }
}
