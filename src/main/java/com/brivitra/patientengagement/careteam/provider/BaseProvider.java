/*
 * Holds a provider's name, id, photo URL and organizations, which Gson fills from the JSON keys in
 * the annotations or the Parcel constructor rebuilds. Subclasses supply describeContents and the
 * CREATOR, and call the Parcel constructor to read these fields. writeToParcel and that
 * constructor must keep one field order. getOrganization treats the first array entry as the
 * provider's own organization.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.google.gson.annotations.SerializedName;

/**
 * A provider: name, id, photo and the organizations they work for (the first is their own).
 */
public abstract class BaseProvider implements Parcelable, ICacheableImageDataSource {
    @SerializedName("Name")
    private String name;
    @SerializedName("ID")
    private String providerId;
    @SerializedName("PhotoURL")
    private String imageUrl;
    @SerializedName("Organizations")
    private Organization[] organizations;

    /**
     * Reads name, id, image URL and organizations in the exact order writeToParcel writes them;
     * changing one side alone misaligns every later read.
     */
    protected BaseProvider(Parcel in) {
        name = in.readString();
        providerId = in.readString();
        imageUrl = in.readString();
        organizations = in.createTypedArray(Organization.CREATOR);
    }

    /**
     * Copies references only, so both objects share one organizations array and changes to its
     * elements show through both.
     */
    protected BaseProvider(BaseProvider provider) {
        name = provider.name;
        providerId = provider.providerId;
        imageUrl = provider.imageUrl;
        organizations = provider.organizations;
    }

    public String getName() {
        return name;
    }

    public String getProviderID() {
        return providerId;
    }

    public void setProviderID(String providerId) {
        this.providerId = providerId;
    }

    /** The provider's own organization; an empty one when none is known. */
    public Organization getOrganization() {
        // A null or zero-length array gives a new empty Organization (null strings, link status 0,
        // not external) instead of null, so callers can read its getters without a null check.
        return organizations != null && organizations.length > 0 ? organizations[0] : new Organization();
    }

    public Organization[] getOrganizations() {
        return organizations;
    }

    public void setOrganizations(Organization[] organizations) {
        this.organizations = organizations;
    }

    @Override
    public String getImageURL() {
        return imageUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(providerId);
        dest.writeString(imageUrl);
        dest.writeTypedArray(organizations, flags);
    }
}
