/*
 * A task instance from the to-do JSON, with setters for building or changing one in code. Static
 * helpers map a category and status to the drawable, colour and string resources a row shows.
 * Status defaults to DUE when absent, and once it is COMPLETED or SKIPPED neither the done nor the
 * not-done action is offered. FlowsheetItem and MarItem use the same static helpers, so a change
 * to them changes those rows as well.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.brivitra.patientengagement.todo.R;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One instance of a to-do task (e.g. today's morning walk), with what the patient has done
 * about it, and the images, colours and texts its row shows for each category and status.
 */
public class TaskItem {
    @SerializedName("TaskType")
    private TaskType taskType;
    @SerializedName("Status")
    private TaskType.Status status;
    @SerializedName("StatusDetail")
    private String statusDetail;
    @SerializedName("Value")
    private String value;
    @SerializedName("TimeSlot")
    private TimeSlot timeSlot;
    @SerializedName("DisplayDate")
    private Date displayDate;
    @SerializedName("Subtitle")
    private String subtitle;
    @SerializedName("IsActionable")
    private boolean actionable;
    @SerializedName("IsUnscheduled")
    private boolean unscheduled;
    @SerializedName("HasPastInstructions")
    private boolean pastInstructions;
    /**
     * An override for the task type's category; getCategory prefers it when set.
     */
    private TaskType.Category2 category;
    private boolean updating;

    public TaskItem() {
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    public void setCategory(TaskType.Category2 category) {
        this.category = category;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public void setStatus(TaskType.Status status) {
        this.status = status;
    }

    /** The category set on this instance, else its task type's. */
    public TaskType.Category2 getCategory() {
        // For example, setCategory(MAR) makes a task whose type says QUESTIONNAIRE report MAR.
        if (category != null) {
            return category;
        }
        // Without a task type the category is GENERIC; with one, its numeric category is mapped,
        // so 4 gives QUESTIONNAIRE and an unknown number gives GENERIC.
        return taskType == null ? TaskType.Category2.GENERIC : taskType.getCategory();
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public TaskType.Status getStatus() {
        // A null status, from the JSON or from setStatus(null), reads as DUE.
        return status == null ? TaskType.Status.DUE : status;
    }

    public String getStatusDetail() {
        return statusDetail;
    }

    public String getValue() {
        return value;
    }

    public TimeSlot getTimeSlot() {
        return timeSlot;
    }

    public Date getDisplayDate() {
        return displayDate;
    }

    public String getSubtitle(Context context) {
        return subtitle;
    }

    public String getCompleteButtonText(Context context) {
        return context.getString(R.string.wp_todo_task_done);
    }

    public String getCancelButtonText(Context context) {
        return context.getString(R.string.wp_todo_task_not_done);
    }

    /** True once the patient marked it done or not done. */
    public boolean hasStatus() {
        return getStatus() != TaskType.Status.DUE;
    }

    public boolean isSkipped() {
        return getStatus() == TaskType.Status.SKIPPED;
    }

    /**
     * canComplete and canCancel are the same test, so both buttons are available together and go
     * away together.
     */
    public boolean canComplete() {
        return !hasStatus();
    }

    public boolean canCancel() {
        return !hasStatus();
    }

    public boolean isActionable() {
        return actionable;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean isUnscheduled() {
        return unscheduled;
    }

    public boolean hasPastInstructions() {
        return pastInstructions;
    }

    public static int getWatermarkImage(TaskType.Category2 category) {
        // Only QUESTIONNAIRE gets its own watermark; every other category, GENERIC included, gets
        // the task watermark.
        return category == TaskType.Category2.QUESTIONNAIRE ? R.drawable.wp_icon_questionnaire : R.drawable.wp_todo_watermark_task;
    }

    public static int getCompleteButtonImage(TaskType.Category2 category) {
        // The category does not change the image; like the other button helpers below, it returns
        // one fixed resource whatever it is given.
        return R.drawable.wp_icon_completed_task;
    }

    public static int getCompleteButtonColor(TaskType.Status status) {
        return R.color.wp_button_positive;
    }

    public static int getCancelButtonImage(boolean actionable, TaskType.Status status, TaskType.Category2 category) {
        return R.drawable.wp_icon_not_done;
    }

    public static int getCancelButtonColor(TaskType.Status status) {
        return R.color.wp_ErrorTextColor;
    }

    public static int getDefaultStatusImage(TaskType.Category2 category, TaskType.Status status) {
        // Only COMPLETED gets the completed icon; DUE and SKIPPED both get the not-done icon.
        return status == TaskType.Status.COMPLETED ? R.drawable.wp_icon_completed_task : R.drawable.wp_icon_not_done;
    }

    public static int getStatusImage(TaskType.Category2 category, TaskType.Status status, String statusDetail) {
        // The detail text and the category do not change the result, which is the default image.
        return getDefaultStatusImage(category, status);
    }

    public static int getStatusImageColor(TaskType.Category2 category, TaskType.Status status, String statusDetail) {
        // COMPLETED is tinted with the positive button colour, and the other statuses with the
        // dark watermark tint.
        return status == TaskType.Status.COMPLETED ? R.color.wp_button_positive : R.color.wp_todo_watermark_darktintcolor;
    }

    public static String getStatusText(Context context, TaskType.Category2 category, TaskType.Status status) {
        return context.getString(status == TaskType.Status.COMPLETED ? R.string.wp_todo_task_done : R.string.wp_todo_task_not_done);
    }

    public static int getStatusTextColor(TaskType.Status status) {
        return status == TaskType.Status.COMPLETED ? R.color.wp_button_positive : R.color.wp_text_tertiary;
    }

    public static int getCellColor(TaskType.Status status) {
        // Returns 0 rather than a colour resource for DUE and SKIPPED.
        return status == TaskType.Status.COMPLETED ? R.color.wp_todo_completed_task_color : 0;
    }
}
