/*
 * Asks through a callback whether a visit goes in at its time or as an all-day event, and builds
 * an insert intent for the calendar app's new-event screen from the visit's title, start, length
 * and department.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.CalendarContract;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.Date;

/**
 * Adding a visit to the device's calendar.
 */
public final class CalendarUtil {
    /**
     * Receives the prompt's outcome: onConfirm with the chosen style, or onCancel when the dialog
     * is dismissed without a choice.
     */
    public interface Listener {
        void onConfirm(boolean startAllDay);

        void onCancel();
    }

    private CalendarUtil() {
    }

    /** Asks whether to add the visit at its time or as an all-day event. */
    public static void showCalendarPrompt(Activity activity, final Listener listener) {
        String[] choices = {activity.getString(R.string.wp_calendar_at_visit_time), activity.getString(R.string.wp_calendar_all_day)};
        // Item 0 is the visit time and item 1 is all day, so which == 1 gives startAllDay true.
        new AlertDialog.Builder(activity).setTitle(R.string.wp_calendar_prompt_title)
                .setItems(choices, (dialog, which) -> listener.onConfirm(which == 1))
                .setOnCancelListener(dialog -> listener.onCancel())
                .show();
    }

    /** The calendar app's new-event screen, filled with the visit. */
    public static Intent createCalendarIntent(Activity activity, Appointment appointment, boolean allDay) {
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, appointment.getVisitTypeText(activity))
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
        Date start = appointment.getDateTimeWithTime();
        // Without a start time, neither a begin time nor an end time is passed.
        if (start != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime());
            Integer minutes = appointment.getDurationMinutes();
            // An end time is set only for a positive duration; for example, 45 minutes gives an
            // end of start + 45 × 60000 = start + 2,700,000 ms.
            if (minutes != null && minutes > 0) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start.getTime() + minutes * 60000L);
            }
        }
        String place = appointment.getDepartmentName();
        if (place != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, place);
        }
        return intent;
    }
}
