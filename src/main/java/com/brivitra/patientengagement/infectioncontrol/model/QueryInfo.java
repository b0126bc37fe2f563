/*
 * Holds the flags and state of a registry query, read from the status payload and replaceable
 * through InfectionControlStatus.setQueryInfo.
 */
package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Contains information about an organization registry query for a patient
 */
public class QueryInfo implements Serializable
{
    @SerializedName("CanShowQueryBanner")
    private boolean canShowQueryBanner;
    @SerializedName("CanQueryRegistry")
    private boolean canQueryRegistry;
    /**
     * Stays null when absent, while missing boolean keys leave false.
     */
    @SerializedName("RegistryQueryStatus")
    private RegistryQueryStatus registryQueryStatus;

    public boolean isCanQueryRegistry()
    {
        return canQueryRegistry;
    }

    public boolean isCanShowQueryBanner()
    {
        return canShowQueryBanner;
    }

    public RegistryQueryStatus getRegistryQueryStatus()
    {
        return registryQueryStatus;
    }
}
