/*
 * Callbacks through which the appointment details pass a user action back to the screen, each
 * carrying the appointment it concerns.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * What a section of the appointment details asks the screen to do with the appointment.
 */
public interface AppointmentActionListener {
    void onCheckInRequired(Appointment appointment);

    void onCheckIn(Appointment appointment);

    void onVideoVisitEvent(Appointment appointment);

    void onLinkOpen(Appointment appointment);

    void onUnavailable(Appointment appointment);

    void onReschedule(Appointment appointment);

    void onCancelCall(Appointment appointment);

    void onDirectCancel(Appointment appointment);

    void onRequestCancel(Appointment appointment);

    void onNoCancel(Appointment appointment);

    /**
     * workflow tells the screen which CopayWorkflow to start for this appointment's copay.
     */
    void onCopayDetail(Appointment appointment, CopayDetailViewModel.CopayWorkflow workflow);
}
