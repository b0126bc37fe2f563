/*
 * Holds an organization's id, name, logo URL, link status and external flag, filled by Gson or by
 * the Parcel constructor. Equality and hashing use only the organization id. Two records with the
 * same id but different names therefore count as one, in sets and maps too, and two records with
 * null ids are equal as well. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * An organization a provider works for: this one, or a linked outside organization.
 */
public class Organization implements Parcelable {
    @SerializedName("OrganizationID")
    private String organizationId;
    @SerializedName("OrganizationName")
    private String organizationName;
    @SerializedName("LogoURL")
    private String logoUrl;
    @SerializedName("LinkStatus")
    private int linkStatus;
    @SerializedName("IsExternal")
    private boolean external;

    /**
     * Leaves every field null, 0 or false; BaseProvider.getOrganization returns such an instance
     * when a provider has no organizations.
     */
    public Organization() {
    }

    private Organization(Parcel in) {
        organizationId = in.readString();
        organizationName = in.readString();
        logoUrl = in.readString();
        linkStatus = in.readInt();
        external = in.readByte() != 0;
    }

    public String getOrganizationID() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getLinkStatus() {
        return linkStatus;
    }

    public boolean isExternal() {
        return external;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two null ids as equal, and instanceof lets instances of subclasses
        // match too.
        return o instanceof Organization && Objects.equals(organizationId, ((Organization) o).organizationId);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the id alone, giving 0 for a null id.
        return Objects.hashCode(organizationId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        dest.writeString(logoUrl);
        dest.writeInt(linkStatus);
        dest.writeByte((byte) (external ? 1 : 0));
    }

    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
