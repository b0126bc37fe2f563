/*
 * Maps the test result codes 0 to 3 to states and marks which of those states count as having a
 * result.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

public enum TestingStatus
{
    @SerializedName("0")
    Unknown(0),
    @SerializedName("1")
    Detected(1),
    @SerializedName("2")
    NotDetected(2),
    @SerializedName("3")
    Pending(3);

    private int _value;

    TestingStatus(int value)
    {
        _value = value;
    }

    public static TestingStatus fromValue(int value)
    {
        for (TestingStatus status : TestingStatus.values())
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
     * Only Detected and NotDetected count as resulted, and Pending and Unknown do not; for
     * example, code 3 through fromValue gives false.
     */
    public boolean isResulted()
    {
        return this == Detected || this == NotDetected;
    }
}
