/*
 * A medication dose from the to-do JSON, with a status that defaults to DUE and a status image and
 * text taken from TaskItem with the MAR category.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * A dose of a medication given in the hospital (medication administration record).
 */
public class MarItem {
    @SerializedName("Name")
    private String name;
    @SerializedName("Status")
    private TaskType.Status status;
    @SerializedName("TimeSlot")
    private TimeSlot timeSlot;
    @SerializedName("Subtitle")
    private String subtitle;

    public String getName() {
        return name;
    }

    /**
     * A dose with no Status key counts as DUE, so hasStatus and isSkipped are both false.
     */
    public TaskType.Status getStatus() {
        return status == null ? TaskType.Status.DUE : status;
    }

    public boolean hasStatus() {
        return getStatus() != TaskType.Status.DUE;
    }

    public boolean isSkipped() {
        return getStatus() == TaskType.Status.SKIPPED;
    }

    public TimeSlot getTimeSlot() {
        return timeSlot;
    }

    public String getSubtitle(Context context) {
        return subtitle;
    }

    /**
     * The category is fixed at MAR rather than read from a task type.
     */
    public int getStatusImage() {
        return TaskItem.getStatusImage(TaskType.Category2.MAR, getStatus(), null);
    }

    public String getStatusText(Context context) {
        return TaskItem.getStatusText(context, TaskType.Category2.MAR, getStatus());
    }
}
