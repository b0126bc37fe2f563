/*
 * Gathers the static helpers that show the appointment screens' alerts and yes/no prompts through
 * AlertDialog. Plain alerts go through two private alert overloads: one takes a title and a ready
 * message, and the other pairs a message resource with the generic error title. Prompts go through
 * confirm, which runs the caller's Runnable only on Yes. ChangeOptionListener and
 * AppointmentListener carry a pick back to the caller. Every helper needs a context that can show
 * a dialog.
 */
package epic.mychart.android.library.appointments.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.utilities.DeviceUtil;

/**
 * The alerts and prompts of the appointment details screen.
 */
public final class AppointmentDialogs {

    /**
     * Receives the change type picked in showChangeOptions.
     */
    public interface ChangeOptionListener {
        void onChangeSelected(AppointmentService.ChangeAppointmentType changeType);
    }

    public interface AppointmentListener {
        void onAppointment(Appointment appointment);
    }

    /**
     * No instances are made; all members are static.
     */
    private AppointmentDialogs() {
    }

    /**
     * The OK button has a null listener, so tapping it only closes the dialog.
     */
    private static void alert(Context context, int title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Every message-only alert gets the generic error title.
     */
    private static void alert(Context context, int message) {
        alert(context, R.string.wp_generic_error_title, context.getString(message));
    }

    /**
     * No closes the dialog and runs nothing. onYes runs only on Yes and must not be null.
     */
    private static void confirm(Context context, int title, int message, final Runnable onYes) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.wp_generic_yes, (dialog, which) -> onYes.run())
                .setNegativeButton(R.string.wp_generic_no, null)
                .show();
    }

    public static void showServerError(Context context) {
        alert(context, R.string.wp_generic_servererror);
    }

    /** The visit can only be canceled by calling the clinic. */
    public static void showCallToCancel(Context context, Appointment appointment) {
        // The department name of the appointment is filled into the message text.
        alert(context, R.string.wp_appointment_cancel, context.getString(R.string.wp_appointment_call_to_cancel_message, appointment.getDepartmentName()));
    }

    public static void showRefreshPrompt(Context context, Runnable onRefresh) {
        confirm(context, R.string.wp_appointment_refresh_title, R.string.wp_appointment_refresh_message, onRefresh);
    }

    public static void showOfferResponse(Context context, LocalizedText title, LocalizedText message) {
        // Both texts are resolved against the context before the dialog is shown, so neither may
        // be null.
        new AlertDialog.Builder(context).setTitle(title.resolveText(context)).setMessage(message.resolveText(context)).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showScheduleWaitListPrompt(Context context, WaitListEntry entry, Runnable onSchedule) {
        // Runs onSchedule only if the user answers Yes.
        confirm(context, R.string.wp_appointment_waitlist_title, R.string.wp_appointment_waitlist_schedule_message, onSchedule);
    }

    public static void showCancelWaitListPrompt(Context context, WaitListEntry entry, Runnable onCancel) {
        confirm(context, R.string.wp_appointment_waitlist_title, R.string.wp_appointment_waitlist_cancel_message, onCancel);
    }

    public static void showChangeOptions(Context context, final ChangeOptionListener listener) {
        // The tapped row's index is used directly on ChangeAppointmentType.values(). Row 0
        // (Reschedule) maps to the first constant and row 1 (Cancel) to the second, so the enum's
        // declaration order must stay in line with these labels.
        final AppointmentService.ChangeAppointmentType[] types = AppointmentService.ChangeAppointmentType.values();
        String[] labels = {context.getString(R.string.wp_appointment_reschedule), context.getString(R.string.wp_appointment_cancel)};
        new AlertDialog.Builder(context).setTitle(R.string.wp_appointment_change_title)
                .setItems(labels, (dialog, which) -> listener.onChangeSelected(types[which]))
                .show();
    }

    public static void showVideoError(Context context, String errorKey) {
        // The error key is inserted into the message text under the generic error title.
        alert(context, R.string.wp_generic_error_title, context.getString(R.string.wp_appointment_video_error_message, errorKey));
    }

    public static void showScheduledConfirmation(Context context) {
        alert(context, R.string.wp_appointment_scheduled_title, context.getString(R.string.wp_appointment_scheduled_message));
    }

    public static void showMissingHardware(Activity activity, DeviceUtil.VideoMissingHardware missingHardware) {
        // Only MISSING_CAMERA picks the camera message; any other value, including null, shows the
        // microphone message.
        alert(activity, missingHardware == DeviceUtil.VideoMissingHardware.MISSING_CAMERA
                ? R.string.wp_appointment_video_missing_camera : R.string.wp_appointment_video_missing_microphone);
    }

    public static void showAlreadyConnected(Context context) {
        alert(context, R.string.wp_appointment_video_already_connected);
    }

    public static void showOutsideJoinWindow(Context context) {
        alert(context, R.string.wp_appointment_video_outside_window);
    }

    public static void showJoinWindow(Context context, int minutes) {
        // minutes is formatted into the message, so passing 15 shows the join-window text with 15
        // in it, under the generic error title.
        alert(context, R.string.wp_generic_error_title, context.getString(R.string.wp_appointment_video_join_window, minutes));
    }

    public static void showJoinDenied(Context context) {
        alert(context, R.string.wp_appointment_video_join_denied);
    }

    public static void showJoinPreventedByRule(Context context) {
        alert(context, R.string.wp_appointment_video_join_prevented);
    }

    public static void showCannotJoin(Context context) {
        alert(context, R.string.wp_appointment_video_cannot_join);
    }

    public static void showConferenceFull(Context context) {
        alert(context, R.string.wp_appointment_video_conference_full);
    }

    public static void showECheckInRequired(Context context, final Appointment appointment, final AppointmentListener onCheckIn) {
        // Yes hands the same appointment to onCheckIn; No does nothing.
        confirm(context, R.string.wp_appointment_echeckin_required_title, R.string.wp_appointment_echeckin_required_message,
                () -> onCheckIn.onAppointment(appointment));
    }

    public static void showCancelVideoDialog(Context context, AlertDialogHelper.DialogActionListener listener) {
        // Unlike the other prompts, this one goes through AlertDialogHelper and reports to the
        // given listener instead of running a Runnable.
        AlertDialogHelper.showConfirmation(context, R.string.wp_appointment_video_cancel_title, R.string.wp_appointment_video_cancel_message,
                R.string.wp_generic_yes, R.string.wp_generic_no, listener);
    }

    public static void showCopayConfirmation(Context context, Runnable onPay) {
        confirm(context, R.string.wp_appointment_copay_title, R.string.wp_appointment_copay_message, onPay);
    }

    public static void showAppointmentDetails(Context context, Appointment appointment) {
        // The message puts the visit type text and the date text on two lines.
        alert(context, R.string.wp_appointment_details_title, appointment.getVisitTypeText(context) + "\n" + appointment.getDateText());
    }

    public static void showAppointmentInfo(Context context, Appointment appointment) {
        alert(context, R.string.wp_appointment_checkin_info_title, context.getString(R.string.wp_appointment_checkin_info_message));
    }
}
