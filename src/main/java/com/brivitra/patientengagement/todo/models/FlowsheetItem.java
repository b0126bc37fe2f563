/*
 * A flowsheet entry from the to-do JSON, read by Gson, whose status image and status text come
 * from the shared TaskItem helpers.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A reading the patient enters for a flowsheet (e.g. blood pressure), at a time or as needed.
 */
public class FlowsheetItem {
    @SerializedName("TaskType")
    private TaskType taskType;
    @SerializedName("Status")
    private TaskType.Status status;
    @SerializedName("TimeSlot")
    private TimeSlot timeSlot;
    @SerializedName("DisplayDate")
    private Date displayDate;
    @SerializedName("Subtitle")
    private String subtitle;
    @SerializedName("Detail")
    private String detail;
    @SerializedName("IsAsNeeded")
    private boolean asNeeded;
    @SerializedName("IsUnscheduled")
    private boolean unscheduled;
    @SerializedName("IsActionable")
    private boolean actionable;

    public TaskType getTaskType() {
        return taskType;
    }

    /**
     * Always FLOWSHEET, whatever category its task type carries.
     */
    public TaskType.Category2 getCategory() {
        return TaskType.Category2.FLOWSHEET;
    }

    public TaskType.Status getStatus() {
        // A missing Status key reads as DUE.
        return status == null ? TaskType.Status.DUE : status;
    }

    public boolean hasStatus() {
        // True for COMPLETED and SKIPPED, false for DUE.
        return getStatus() != TaskType.Status.DUE;
    }

    public boolean isSkipped() {
        return getStatus() == TaskType.Status.SKIPPED;
    }

    public TimeSlot getTimeSlot() {
        return timeSlot;
    }

    public Date getDisplayDate() {
        return displayDate;
    }

    /**
     * The context is not used; the text is the subtitle from the JSON.
     */
    public String getSubtitle(Context context) {
        return subtitle;
    }

    public CharSequence getDetailText(Context context) {
        return detail;
    }

    public boolean isAsNeeded() {
        return asNeeded;
    }

    public boolean isUnscheduled() {
        return unscheduled;
    }

    public boolean isActionable() {
        return actionable;
    }

    /**
     * No status detail is passed; for example, COMPLETED gives the completed-task icon, while DUE
     * and SKIPPED both give the not-done icon.
     */
    public int getStatusImage() {
        return TaskItem.getStatusImage(getCategory(), getStatus(), null);
    }

    /**
     * COMPLETED reads as the done text; DUE and SKIPPED both read as not done.
     */
    public String getStatusText(Context context) {
        return TaskItem.getStatusText(context, getCategory(), getStatus());
    }
}
