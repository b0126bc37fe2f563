package com.brivitra.patientengagement.education.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A piece of patient education assigned to the patient, and whether they finished it.
 */
public class EducationTitle {
    /**
     * Gson fills the fields from these JSON names, so a field can be renamed but the names must
     * stay as they are.
     */
    @SerializedName("ID")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Date")
    private Date date;
    /**
     * A missing IsComplete leaves it false.
     */
    @SerializedName("IsComplete")
    private boolean complete;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public boolean isComplete() {
        return complete;
    }
}
