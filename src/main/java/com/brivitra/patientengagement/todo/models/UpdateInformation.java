package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * An update the patient sent for a health advisory, waiting for the clinic to review it.
 */
public class UpdateInformation {
    /**
     * A primitive, so it reads false when the response leaves IsPending out.
     */
    @SerializedName("IsPending")
    private boolean pending;

    public boolean isPending() {
        return pending;
    }
}
