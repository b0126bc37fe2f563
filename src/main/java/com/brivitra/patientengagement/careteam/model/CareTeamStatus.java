package com.brivitra.patientengagement.careteam.model;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the patient hid a provider from their care team.
 */
public enum CareTeamStatus {
    /**
     * The JSON names must stay equal to getValue, because that byte is sent back as the Status
     * parameter when a status changes.
     */
    @SerializedName("0")
    NoStatus((byte) 0),
    @SerializedName("1")
    Hidden((byte) 1);

    private final byte value;

    CareTeamStatus(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /** The status with the value; NoStatus for an unknown value. */
    public static CareTeamStatus fromValue(byte value) {
        for (CareTeamStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return NoStatus;
    }
}
