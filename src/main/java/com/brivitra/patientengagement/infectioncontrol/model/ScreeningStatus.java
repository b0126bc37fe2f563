/*
 * Maps the integer screening codes 0 to 5 to risk levels, for Gson through each constant's name
 * and for raw ints through fromValue.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

public enum ScreeningStatus
{
    @SerializedName("0")
    NotScreened(0),
    @SerializedName("1")
    ScreenedLowRisk(1),
    @SerializedName("2")
    ScreenedMediumRisk(2),
    @SerializedName("3")
    ScreenedHighRisk(3),
    @SerializedName("4")
    ScreenedPositiveTest(4),
    @SerializedName("5")
    ScreenedNoScore(5);

    private int _value;

    ScreeningStatus(int value)
    {
        _value = value;
    }

    /**
     * Scans values() in order; an unmatched code such as 7 returns null rather than NotScreened.
     */
    public static ScreeningStatus fromValue(int value)
    {
        for (ScreeningStatus status : ScreeningStatus.values())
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
