package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reflects the status of an organization registry query for a patient
 */
public enum RegistryQueryStatus
{
    /**
     * Names overlap VaccineStatus but this is a separate enum.
     */
    @SerializedName("0")
    NotStarted(0),
    @SerializedName("1")
    InProgress(1),
    @SerializedName("2")
    CompleteNewData(2),
    @SerializedName("3")
    CompleteNoData(3),
    @SerializedName("4")
    Disabled(4);

    private int _value;

    RegistryQueryStatus(int value)
    {
        _value = value;
    }

    /**
     * Returns null for unknown values.
     */
    public static RegistryQueryStatus fromValue(int value)
    {
        for (RegistryQueryStatus status : RegistryQueryStatus.values())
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
}
