/*
 * Turns to-do models into the text, colours and drawables the to-do rows display. The static
 * methods read fields from the item passed in and fill gaps with fallbacks: an empty string for a
 * missing task type or time slot, and the provider's name for a blank visit type.
 * buildHealthAdvisoryStatus writes its several results into the builders and MutableInt the caller
 * passes in. The nested helpers group drawable tinting, appointment time and detail text, and
 * medication text. Several methods accept a Context or PatientContext that their bodies do not
 * read.
 */
package com.brivitra.patientengagement.todo.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.MutableInt;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment2;
import com.brivitra.patientengagement.todo.models.FlowsheetItem;
import com.brivitra.patientengagement.todo.models.MarItem;
import com.brivitra.patientengagement.todo.models.TaskItem;
import com.brivitra.patientengagement.todo.models.TaskType;
import com.brivitra.patientengagement.todo.models.TimeSlot;
import com.brivitra.patientengagement.todo.models.TodoItem;

import java.text.DateFormat;
import java.util.Date;

/**
 * The titles, details and times the to-do rows show.
 */
public class TodoDisplayUtil {
    private TodoDisplayUtil() {
    }

    public static boolean isTaskActionable(TaskType taskType, PatientContext patientContext) {
        // A null task type counts as not actionable.
        return taskType != null && taskType.isActionable();
    }

    public static String getTaskTitle(TaskItem task, Context context, PatientContext patientContext) {
        return task.getTaskType() == null ? "" : task.getTaskType().getName();
    }

    /** The visit type, or the provider's name when it has none. */
    public static String getAppointmentTitle(Appointment2 appointment, Context context, PatientContext patientContext) {
        String visitType = appointment.getVisitType();
        // A blank visit type with a provider gives the provider's name. Without a provider, the
        // blank or null visit type is returned as it is.
        if (StringUtils.isNullOrWhiteSpace(visitType) && appointment.getProvider() != null) {
            return appointment.getProvider().getName();
        }
        return visitType;
    }

    public static String getHealthAdvisoryTitle(TodoItem item, Context context, PatientContext patientContext) {
        return item.getName();
    }

    public static String getHealthAdvisoryDetail(TodoItem item, Context context) {
        return item.getStatusText();
    }

    /**
     * Fills in the subtitle (when the advisory is due), its description (the status text), the
     * colour of its status icon and when it was last done.
     */
    public static void buildHealthAdvisoryStatus(TodoItem item, Context context, StringBuilder subtitle, StringBuilder description,
                                                 MutableInt icon, StringBuilder last) {
        // The date is formatted before the switch, even for statuses that do not show it. The
        // default case leaves the subtitle and icon untouched, and POSTPONED sets only the
        // subtitle, so the icon keeps whatever value the caller put in it.
        String date = DateUtil.getDateString(item.getEffectiveDueDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR);
        switch (item.getStatus()) {
            // An overdue item due on 3 Mar 2024 gets the "overdue since" text with that date and
            // the overdue colour.
            case OVERDUE:
                subtitle.append(context.getString(R.string.wp_todo_healthAdvisory_overdue_since, date));
                icon.value = R.color.wp_HealthAdvisory_Overdue;
                break;
            case DUE:
            case DUE_SOON:
                subtitle.append(context.getString(R.string.wp_todo_healthAdvisory_due_on, date));
                icon.value = R.color.wp_button_positive;
                break;
            case POSTPONED:
                subtitle.append(context.getString(R.string.wp_todo_healthAdvisory_postponed_until, date));
                break;
            default:
                break;
        }
        // A null status text leaves the description builder empty rather than appending the word
        // null.
        if (item.getStatusText() != null) {
            description.append(item.getStatusText());
        }
        if (item.getLastDoneDate() != null) {
            last.append(DateUtil.getDateString(item.getLastDoneDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        }
    }

    public static boolean canCompleteHealthAdvisories(PatientContext patientContext) {
        // A context without an organization cannot complete advisories.
        return patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MARK_HMTOPIC_COMPLETE);
    }

    public static String getMarTitle(MarItem item, Context context, PatientContext patientContext) {
        return item.getName();
    }

    public static String getFlowsheetTitle(FlowsheetItem item, Context context, PatientContext patientContext) {
        return item.getTaskType() == null ? "" : item.getTaskType().getName();
    }

    /** The name of the slot's time of day; empty when it has none. */
    public static String getTimeSlotText(TimeSlot slot, Context context) {
        if (slot == null) {
            return "";
        }
        // Finds the enum constant whose id equals the slot's id. It then uses that constant's
        // ordinal as the index into the string array, so the array must list names in the enum's
        // declaration order. An id that matches no constant gives an empty string.
        for (TimeSlot.TimeOfDay timeOfDay : TimeSlot.TimeOfDay.values()) {
            if (timeOfDay.getId() == slot.getTimeOfDayId()) {
                return context.getResources().getStringArray(R.array.wp_todo_times_of_day)[timeOfDay.ordinal()];
            }
        }
        return "";
    }

    public static class DrawableHelper {
        public static Drawable tint(Drawable drawable, int color) {
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            Drawable tinted = drawable.mutate();
            tinted.setTint(color);
            return tinted;
        }
    }

    public static class AppointmentHelper {
        /** The date and time of the appointment, in its own time zone. */
        public static CharSequence getTimeText(Context context, Appointment2 appointment) {
            if (appointment.getDateTime() == null) {
                return "";
            }
            // The date uses the medium style and the time the short style. Both are formatted in
            // the appointment's time zone, so a 09:00 appointment in another zone shows 09:00, not
            // the device's clock time.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            format.setTimeZone(appointment.getTimeZone());
            return format.format(appointment.getDateTime());
        }

        public static boolean isFutureAppointment(Appointment2 appointment) {
            // An appointment with no date counts as future.
            return appointment.getDateTime() == null || appointment.getDateTime().after(new Date());
        }

        public static String getDetailText(PatientContext patientContext, Appointment2 appointment) {
            return appointment.getDepartmentName();
        }
    }

    public static class MedicationHelper {
        public static String getSummary(TaskType.Medication medication, Context context, PatientContext patientContext) {
            return medication.getDose();
        }

        public static CharSequence getDetails(TaskType.Medication medication, Context context, PatientContext patientContext) {
            return medication.getInstructions();
        }
    }
}
