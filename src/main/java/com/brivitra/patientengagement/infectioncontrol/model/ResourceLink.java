/*
 * Gson fills name and url from the Name and URL keys; both stay null when missing, and the getters
 * return them unchanged.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A Named link to an external resource
 */
public class ResourceLink implements Serializable
{
    @SerializedName("Name")
    private String name;
    @SerializedName("URL")
    private String url;

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }
}
