/*
 * Single-flag response; success stays false when the Success key is missing.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

public class SuccessResponse
{
    @SerializedName("Success")
    private boolean success;

    public boolean getSuccess()
    {
        return success;
    }
}
