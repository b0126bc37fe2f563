package com.brivitra.patientengagement.testresults.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of test results, by organization, with how far each organization's results are loaded.
 * The organizations that could not be reached come with the call, not in the answer.
 */
public class TestResultsResponse {
    @SerializedName("ContinuationToken")
    private String continuationToken;
    @SerializedName("ResultItems")
    private TestResultItem[] resultItems;
    @SerializedName("ResultGroups")
    private TestResultGroup[] resultGroups;
    /**
     * Transient, so Gson neither reads nor writes these. The caller sets them after the call.
     */
    private transient List<PEOrganizationInfo> failedOrgs;
    private transient boolean hasRefreshableOrganizationLink;

    /** The token of the next page; empty when there is none. */
    public String getContinuationToken() {
        // Never null, so it can be tested for empty directly.
        return continuationToken == null ? "" : continuationToken;
    }

    public TestResultItem[] getResultItems() {
        // An empty array instead of null, so callers can loop without checks. A new array is made
        // on each call.
        return resultItems == null ? new TestResultItem[0] : resultItems;
    }

    public TestResultGroup[] getResultGroups() {
        return resultGroups == null ? new TestResultGroup[0] : resultGroups;
    }

    public boolean hasRefreshableOrganizationLink() {
        return hasRefreshableOrganizationLink;
    }

    public void setHasRefreshableOrganizationLink(boolean hasRefreshableOrganizationLink) {
        this.hasRefreshableOrganizationLink = hasRefreshableOrganizationLink;
    }

    /**
     * Null until setFailedOrgs is called.
     */
    public List<PEOrganizationInfo> getFailedOrgs() {
        return failedOrgs;
    }

    public void setFailedOrgs(List<PEOrganizationInfo> failedOrgs) {
        this.failedOrgs = failedOrgs;
    }
}
