package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Whether a health advisory is complete, may be marked complete, and when the patient last sent
 * an update for it.
 */
public class CompletionInfo {
    /**
     * Fields are filled by Gson. An absent key leaves the booleans false and the date null.
     */
    @SerializedName("IsComplete")
    private boolean complete;
    @SerializedName("CanMarkComplete")
    private boolean canMarkComplete;
    @SerializedName("SubmittedDate")
    private Date submittedDate;

    public boolean isComplete() {
        return complete;
    }

    public boolean canMarkComplete() {
        return canMarkComplete;
    }

    /**
     * Null when nothing was submitted or the key was absent.
     */
    public Date getSubmittedDate() {
        return submittedDate;
    }
}
