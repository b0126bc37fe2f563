package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

/**
 * Enum representing whether or not something should be added or removed
 */
public enum ActionType
{
    /**
     * The wire values are 0, 46 and 47, not sequential, so new constants need explicit values.
     */
    @SerializedName("0")
    None(0),
    @SerializedName("46")
    Add(46),
    @SerializedName("47")
    Remove(47);

    private int _value;

    ActionType(int value)
    {
        _value = value;
    }

    /**
     * Returns null for any other number, e.g. 1.
     */
    public static ActionType fromValue(int value)
    {
        for (ActionType status : ActionType.values())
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
