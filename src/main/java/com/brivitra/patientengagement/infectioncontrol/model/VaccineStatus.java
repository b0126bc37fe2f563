/*
 * Maps the vaccination progress codes 0 to 4 to states, through Gson names or through fromValue,
 * which returns null for unmatched codes.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

public enum VaccineStatus
{
    @SerializedName("0")
    NotStarted(0),
    @SerializedName("1")
    InProgress(1),
    @SerializedName("2")
    Completed(2),
    @SerializedName("3")
    Unknown(3),
    @SerializedName("4")
    Hidden(4);

    private int _value;

    VaccineStatus(int value)
    {
        _value = value;
    }

    public static VaccineStatus fromValue(int value)
    {
        for (VaccineStatus status : VaccineStatus.values())
        {
            if (status.getValue() == value) return status;
        }
        // Default to null if no match found
        return null;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * True only for InProgress and Completed; NotStarted, Unknown and Hidden give false, so code 4
     * through fromValue yields false.
     */
    public boolean isStarted()
    {
        return this == InProgress || this == Completed;
    }
}
