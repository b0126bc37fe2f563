/*
 * One test result entry deserialized by Gson, exposing its id, provider name, organization, parsed
 * result date and testing status; hasResultedTests in the status class reads its status.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * An individual test result, e.g. for PCR-COV or Antibody-COV2
 */
public class SupportingTestResult implements Serializable
{
    @SerializedName("Id")
    private String resultId;
    @SerializedName("Name")
    private String name;
    /**
     * Null when absent or when the code matches no constant; the status checks compare by
     * identity, so a null status simply counts as not resulted.
     */
    @SerializedName("Status")
    private TestingStatus status;
    @SerializedName("OrderingProviderId")
    private String orderingProviderId;
    @SerializedName("OrderingProviderName")
    private String orderingProviderName;
    @SerializedName("ResultDate")
    private String resultDate;
    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo organizationInfo;
    /**
     * Defaults to false when the key is missing.
     */
    @SerializedName("IsHealthWalletSupported")
    private boolean healthWalletSupported;

    public String getResultId()
    {
        return resultId;
    }

    public String getOrderingProviderName()
    {
        return orderingProviderName;
    }

    public PEOrganizationInfo getOrganizationInfo()
    {
        return organizationInfo;
    }

    /**
     * Parses the stored string through DateUtil on each call; no Date is cached.
     */
    public Date getResultDate()
    {
        return DateUtil.getDateFromServerDateFormat(resultDate);
    }

    public TestingStatus getStatus()
    {
        return status;
    }
}
