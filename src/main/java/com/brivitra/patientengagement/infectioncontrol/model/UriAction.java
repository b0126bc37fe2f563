package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represents a URI and whether it should be added or removed
 */
public class UriAction implements Serializable
{
    @SerializedName("URI")
    private String uri;
    @SerializedName("Action")
    private ActionType action;

    /**
     * Fields are write-only here; the object exists for serialization.
     */
    public UriAction(String uri, ActionType action)
    {
        this.uri = uri;
        this.action = action;
    }
}
