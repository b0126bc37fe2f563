package com.brivitra.patientengagement.testresults.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The results of one organization in a page of results, and where its data comes from.
 */
public class TestResultGroup {
    /**
     * May be null. The list then shows the group's results without a header.
     */
    @SerializedName("Organization")
    private TestResultOrganization organization;
    @SerializedName("DataSourceDetail")
    private String dataSourceDetail;
    /**
     * May be null. The list then shows no results for the group.
     */
    @SerializedName("Results")
    private List<TestResult> results;

    public TestResultOrganization getOrganization() {
        return organization;
    }

    public String getDataSourceDetail() {
        return dataSourceDetail;
    }

    public List<TestResult> getResults() {
        return results;
    }
}
