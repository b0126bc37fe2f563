/*
 * Display flags deserialized from the status payload; only hideQuickAccess exists, and it stays
 * false when the JSON lacks the key.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Infection Control Options
 */
public class CovidDisplayOptions implements Serializable
{
    @SerializedName("HideQuickAccess")
    private boolean hideQuickAccess;

    public boolean getHideQuickAccess()
    {
        return hideQuickAccess;
    }
}
