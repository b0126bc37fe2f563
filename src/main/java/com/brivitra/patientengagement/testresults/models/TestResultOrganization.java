/*
 * Holds an organization's id, name and external flag as read from JSON. getOrganizationInfo builds
 * a new PEOrganizationInfo from them on each call.
 */
package com.brivitra.patientengagement.testresults.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

/**
 * The organization results come from: this one, or a linked outside one.
 */
public class TestResultOrganization {
    @SerializedName("OrganizationID")
    private String organizationId;
    @SerializedName("OrganizationName")
    private String organizationName;
    @SerializedName("IsExternal")
    private boolean external;

    public String getOrganizationID() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        // The third and fourth arguments are fixed to null and 0, not taken from the JSON.
        return new PEOrganizationInfo(organizationId, organizationName, null, 0, external);
    }
}
