package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

/**
 * Statuses that indicate how a screening questionnaire was answered, but do not represent an overall risk score
 */
public enum  NonScoredScreeningStatus
{
    /**
     * ScreenedError doubles as the fallback that getters use when the field is missing.
     */
    @SerializedName("0")
    ScreenedError(0),
    @SerializedName("1")
    ScreenedNoSymptomsOrExposure(1),
    @SerializedName("2")
    ScreenedSymptoms(2),
    @SerializedName("3")
    ScreenedExposure(3),
    @SerializedName("4")
    ScreenedSymptomsAndExposure(4),
    @SerializedName("5")
    ScreenedNoRiskQuestions(5);

    private int _value;

    NonScoredScreeningStatus(int value)
    {
        _value = value;
    }

    /**
     * Returns null for unknown values, while getters in the model classes map null to
     * ScreenedError instead.
     */
    public static NonScoredScreeningStatus fromValue(int value)
    {
        for (NonScoredScreeningStatus status : NonScoredScreeningStatus.values())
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
