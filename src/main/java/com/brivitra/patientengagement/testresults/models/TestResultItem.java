package com.brivitra.patientengagement.testresults.models;

import com.google.gson.annotations.SerializedName;

/**
 * How far the results of one organization are loaded: the token of its next page, and whether
 * all are loaded. Sent back with the next request.
 */
public class TestResultItem {
    @SerializedName("ContinuationToken")
    private String continuationToken;
    /**
     * True once all of the organization's results are loaded.
     */
    @SerializedName("IsComplete")
    private boolean complete;
    @SerializedName("Organization")
    private TestResultOrganization organization;

    /** The token of the next page; empty when there is none. */
    public String getContinuationToken() {
        // Never null, so callers can append the token or test it for empty without a null check.
        return continuationToken == null ? "" : continuationToken;
    }

    public boolean isComplete() {
        return complete;
    }

    public TestResultOrganization getOrganization() {
        return organization;
    }
}
