package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * The goal value of a flowsheet task, with its unit.
 */
public class ThresholdItem {
    /**
     * Both fields stay null when the response leaves them out; nothing here fills in a default.
     */
    @SerializedName("Value")
    private String value;
    @SerializedName("Unit")
    private String unit;

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
