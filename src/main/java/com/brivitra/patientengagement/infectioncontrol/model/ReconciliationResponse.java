package com.brivitra.patientengagement.infectioncontrol.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response to a reconciliation attempt that contains whether or not it was successful, as well as potential new status info
 */
public class ReconciliationResponse
{
    /**
     * Either part may be null. Check reconStatus before using newCovidStatus.
     */
    @SerializedName("ReconStatus")
    private SuccessResponse reconStatus;
    @SerializedName("NewCovidStatus")
    private InfectionControlStatus newCovidStatus;

    public SuccessResponse getReconStatus()
    {
        return reconStatus;
    }

    public InfectionControlStatus getNewCovidStatus()
    {
        return newCovidStatus;
    }
}
