/*
 * Holds one care team member, filled by Gson from the keys in the annotations or rebuilt from a
 * Parcel by subclasses that supply the CREATOR. Parceling writes and reads the fields in one fixed
 * order, with booleans as single bytes and dates as longs through writeDate and readDate. Those
 * two helpers use Long.MIN_VALUE to mark a missing date, so null dates survive the trip. The
 * member may link to a CareTeamProvider record, parceled with its own class loader.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A member of a patient's care team in the hospital: who they are, their role, whether they
 * still care for the patient and when the patient last saw them.
 */
public abstract class CareTeamEntity implements Parcelable {
    @SerializedName("Name")
    private String name;
    @SerializedName("ProviderID")
    private String providerId;
    @SerializedName("Role")
    private String role;
    @SerializedName("IsCurrent")
    private boolean current;
    @SerializedName("RecencyDate")
    private Date recencyDate;
    @SerializedName("LastVisitDate")
    private Date lastVisitDate;
    @SerializedName("IsPrimaryMember")
    private boolean primaryMember;
    @SerializedName("Provider")
    private CareTeamProvider provider;
    @SerializedName("DrilldownOption")
    private String drilldownOption;

    /**
     * Must read fields in the same order writeToParcel writes them; the two booleans come back as
     * any nonzero byte meaning true.
     */
    protected CareTeamEntity(Parcel in) {
        name = in.readString();
        providerId = in.readString();
        role = in.readString();
        current = in.readByte() != 0;
        recencyDate = readDate(in);
        lastVisitDate = readDate(in);
        primaryMember = in.readByte() != 0;
        provider = in.readParcelable(CareTeamProvider.class.getClassLoader());
        drilldownOption = in.readString();
    }

    /**
     * Long.MIN_VALUE becomes null; any other value becomes a Date of that many epoch milliseconds,
     * so 0 gives the epoch itself.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    /**
     * A null date is written as Long.MIN_VALUE so readDate restores null; a real Date at exactly
     * that millisecond would also come back as null.
     */
    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored role as it is, which may be null, whereas getRoleDisplayName turns null
     * into an empty string.
     */
    public String getRoleName(Context context) {
        return role;
    }

    /** The role as shown; empty when there is none. */
    public String getRoleDisplayName(Context context) {
        return role == null ? "" : role;
    }

    public boolean isCurrent() {
        return current;
    }

    public Date getRecencyDate() {
        return recencyDate;
    }

    public Date getLastVisitDate() {
        return lastVisitDate;
    }

    /** The member's outpatient provider record, when they have one. */
    public CareTeamProvider getProvider() {
        return provider;
    }

    public boolean isPrimaryMember() {
        return primaryMember;
    }

    public String getProviderID() {
        return providerId;
    }

    /** What the member's drill-down shows. */
    public String getDrilldownOption() {
        return drilldownOption;
    }

    /**
     * The provider goes through writeParcelable, which records its class so the constructor's
     * readParcelable can find its CREATOR; a null provider is written and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(providerId);
        dest.writeString(role);
        dest.writeByte((byte) (current ? 1 : 0));
        writeDate(dest, recencyDate);
        writeDate(dest, lastVisitDate);
        dest.writeByte((byte) (primaryMember ? 1 : 0));
        dest.writeParcelable(provider, flags);
        dest.writeString(drilldownOption);
    }
}
