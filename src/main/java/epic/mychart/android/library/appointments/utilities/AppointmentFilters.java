package epic.mychart.android.library.appointments.utilities;

import android.app.AlertDialog;
import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Which visits offer eCheck-in and arrival, and the alerts of the appointment screens.
 */
public final class AppointmentFilters {

    /** An alert ready to show. */
    public static final class ErrorAlert {
        /**
         * Holds resource ids only, so the text is resolved in whatever context show is given.
         */
        private final int title;
        private final int message;

        private ErrorAlert(int title, int message) {
            this.title = title;
            this.message = message;
        }

        public void show(Context context) {
            new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    private AppointmentFilters() {
    }

    /** A visit whose eCheck-in counts: a telemedicine or in-person visit with check-in steps or status. */
    public static boolean isCheckInEligible(Appointment appointment) {
        // A canceled visit is never eligible. Otherwise the visit needs check-in steps or a
        // check-in status other than Unknown.
        return !appointment.isCanceled() && (!appointment.getCheckInSteps().isEmpty()
                || appointment.computeCheckInStatus() != Appointment.ECheckInStatus.Unknown);
    }

    /** eCheck-in can be opened: the visit is eligible and not yet completed. */
    public static boolean isECheckInAvailable(Appointment appointment) {
        // Eligible visits stop offering eCheck-in once their status is Completed.
        return isCheckInEligible(appointment) && appointment.computeCheckInStatus() != Appointment.ECheckInStatus.Completed;
    }

    /** The patient may tell the clinic they arrived for this visit. */
    public static boolean isEligibleForArrival(Appointment appointment) {
        // Canceled visits never allow arrival, whatever canArrive says.
        return !appointment.isCanceled() && appointment.canArrive();
    }

    /**
     * True when at least one component visit allows arrival. A visit without components gives
     * false.
     */
    public static boolean hasComponentsForArrival(Appointment appointment) {
        if (!appointment.hasComponentAppointments()) {
            return false;
        }
        for (Appointment component : appointment.getComponentAppointments()) {
            if (isEligibleForArrival(component)) {
                return true;
            }
        }
        return false;
    }

    public static ErrorAlert createUnhandledErrorAlert(Context context) {
        return new ErrorAlert(R.string.wp_generic_error_title, R.string.wp_generic_servererror);
    }

    public static ErrorAlert createCancelErrorAlert(Context context) {
        return new ErrorAlert(R.string.wp_generic_error_title, R.string.wp_appointment_cancel_error_message);
    }

    public static ErrorAlert createLoadErrorAlert(Context context) {
        return new ErrorAlert(R.string.wp_generic_error_title, R.string.wp_generic_data_cannot_be_loaded_message);
    }
}
