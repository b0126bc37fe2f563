/*
 * Holds an organization's id, name, logo URL, link type and external flag. Gson fills them from
 * the JSON keys in @SerializedName, or the constructor sets them. The object passes between
 * Android components as a Parcelable and is also Serializable. writeToParcel and CREATOR must keep
 * the same field order: id, name, logo URL, link type, external flag.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An organization whose data the portal shows: the user's own, or an external (linked) one.
 */
public class PEOrganizationInfo implements IOrganizationInfo, Parcelable, Serializable {

    /** How an external organization is linked to the user's account. */
    public enum OrganizationLinkType {
        /**
         * getValue gives the int that getOrganizationLinkType returns for this kind of link.
         */
        Dxr(1);

        private final int _value;

        OrganizationLinkType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    @SerializedName("OrganizationID")
    private String _organizationID;
    @SerializedName("OrganizationName")
    private String _organizationName;
    @SerializedName("LogoUrl")
    private String _logoUrl;
    /**
     * Stored as a plain int, so any value the server sends is kept even when no constant matches
     * it.
     */
    @SerializedName("LinkType")
    private int _linkType;
    @SerializedName("IsExternal")
    private boolean _isExternal;

    public PEOrganizationInfo(String organizationID, String organizationName, String logoUrl, int linkType, boolean isExternal) {
        _organizationID = organizationID;
        _organizationName = organizationName;
        _logoUrl = logoUrl;
        _linkType = linkType;
        _isExternal = isExternal;
    }

    public String getOrganizationID() {
        return _organizationID;
    }

    public String getOrganizationName() {
        return _organizationName;
    }

    public boolean isExternal() {
        return _isExternal;
    }

    @Override
    public int getOrganizationLinkType() {
        return _linkType;
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel needs special marshalling, so the answer is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_organizationID);
        dest.writeString(_organizationName);
        dest.writeString(_logoUrl);
        dest.writeInt(_linkType);
        // The flag is written as 1 or 0, and CREATOR reads it back as true only for 1.
        dest.writeInt(_isExternal ? 1 : 0);
    }

    public static final Creator<PEOrganizationInfo> CREATOR = new Creator<PEOrganizationInfo>() {
        @Override
        public PEOrganizationInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order;
            // reordering either side would swap fields.
            return new PEOrganizationInfo(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt() == 1);
        }

        @Override
        public PEOrganizationInfo[] newArray(int size) {
            return new PEOrganizationInfo[size];
        }
    };
}
