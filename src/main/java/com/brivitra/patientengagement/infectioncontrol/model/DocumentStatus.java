package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

/**
 * This enumeration identifies the status of a document - generated, not generated, generating
 */
public enum DocumentStatus
{
    /**
     * Gson reads and writes these constants by the string names "0" to "2", not by _value. Keep
     * both in step.
     */
    @SerializedName("0")
    DocumentNotGenerated(0),
    @SerializedName("1")
    GeneratingDocument(1),
    @SerializedName("2")
    DocumentGenerated(2);

    private int _value;

    DocumentStatus(int value)
    {
        _value = value;
    }

    /**
     * Returns null for an unknown value, so callers must check for null.
     */
    public static DocumentStatus fromValue(int value)
    {
        for (DocumentStatus status : DocumentStatus.values())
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
