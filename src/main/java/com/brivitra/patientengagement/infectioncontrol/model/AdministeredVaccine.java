package com.brivitra.patientengagement.infectioncontrol.model;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * One COVID vaccine dose on the patient's record, with where it came from and where it stands in
 * reconciliation. It is sent back as is in OldAdministeredVaccines, so every field keeps its name.
 */
public class AdministeredVaccine implements Serializable
{
    /**
     * Where a dose stands in reconciliation. Pending doses wait for the patient to confirm or
     * delete them; Unreconciled ones wait for the organization to review them.
     */
    public enum ReconciliationStatus
    {
        /**
         * Statuses arrive as the strings "0" to "4". Gson maps them by these names both ways, so
         * the names must stay even if the constants are reordered.
         */
        @SerializedName("0")
        Reconciled,
        @SerializedName("1")
        Pending,
        @SerializedName("2")
        Unreconciled,
        @SerializedName("3")
        Verified,
        @SerializedName("4")
        Deleted
    }

    @SerializedName("URI")
    private String uri;
    @SerializedName("Name")
    private String name;
    @SerializedName("DoseNumber")
    private int doseNumber = -1;
    @SerializedName("AdministeredDate")
    private String administeredDate;
    @SerializedName("Manufacturer")
    private String manufacturer;
    @SerializedName("LotNumber")
    private String lotNumber;
    @SerializedName("Location")
    private String location;
    @SerializedName("GivenBy")
    private String givenBy;
    @SerializedName("IsAdministered")
    private boolean administered;
    @SerializedName("IsComplete")
    private boolean complete;
    @SerializedName("IsCounted")
    private boolean counted;
    @SerializedName("IsReconcilable")
    private boolean reconcilable;
    @SerializedName("ReconciliationStatus")
    private ReconciliationStatus reconciliationStatus;

    public boolean isAdministered()
    {
        return administered;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public boolean isCounted()
    {
        return counted;
    }

    public boolean isReconcilable()
    {
        return reconcilable;
    }

    /** A missing status counts as reconciled. */
    public boolean isReconciled()
    {
        // Both null and Reconciled count as reconciled. Pending, Unreconciled, Verified and
        // Deleted do not.
        return reconciliationStatus == null || reconciliationStatus == ReconciliationStatus.Reconciled;
    }

    public boolean isPendingReconciliation()
    {
        return reconciliationStatus == ReconciliationStatus.Pending;
    }

    public boolean needsReconciliation()
    {
        // Only Unreconciled counts here. Pending doses wait on the patient, not on the
        // organization.
        return isUnreconciled();
    }

    public boolean isUnreconciled()
    {
        return reconciliationStatus == ReconciliationStatus.Unreconciled;
    }

    public boolean isVerified()
    {
        return reconciliationStatus == ReconciliationStatus.Verified;
    }

    public boolean isDeleted()
    {
        return reconciliationStatus == ReconciliationStatus.Deleted;
    }

    /** -1 when the dose has no number. */
    public int getDoseNumber()
    {
        return doseNumber;
    }

    public Date getAdministeredDate()
    {
        // Kept as the server's string, which is what goes back in OldAdministeredVaccines; it is
        // parsed into a Date on each call.
        return DateUtil.getDateFromServerDateFormat(administeredDate);
    }

    public String getName()
    {
        return name;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public String getLotNumber()
    {
        return lotNumber;
    }

    public String getLocation()
    {
        return location;
    }

    public String getGivenBy()
    {
        return givenBy;
    }

    public String getUri()
    {
        return uri;
    }
}
