/*
 * Root of a chain of contexts (organization, then user, patient and encounter) whose equality,
 * hash and string form rest on identifiers alone. Each subclass writes one more identifier after
 * its parent's. Each CREATOR reads the identifiers back and asks ContextProvider for the live
 * context instead of rebuilding the objects.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

/**
 * The organization the app is signed in to. Contexts are parcelled by identifier and read back
 * from the {@link ContextProvider}, which holds the session objects.
 */
public class OrganizationContext implements Parcelable {
    private final IPEOrganization _organization;

    OrganizationContext(IPEOrganization organization) {
        _organization = organization;
    }

    public IPEOrganization getOrganization() {
        return _organization;
    }

    public List<IPEUser> getUsers() {
        return ContextProvider.get().getUsers(_organization);
    }

    static String idOf(IPEOrganization organization) {
        return organization == null ? null : organization.getIdentifier();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing runtime classes means an organization context never equals a user context for
        // the same organization; the subclasses' casts depend on this check.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(idOf(_organization), idOf(((OrganizationContext) o)._organization));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(idOf(_organization));
    }

    @Override
    public String toString() {
        return "Organization " + idOf(_organization);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idOf(_organization));
    }

    public static final Creator<OrganizationContext> CREATOR = new Creator<OrganizationContext>() {
        @Override
        public OrganizationContext createFromParcel(Parcel in) {
            // Consumes the organization identifier to move the parcel past it, then returns the
            // provider's context without using that identifier.
            in.readString();
            return ContextProvider.get().getContext();
        }

        @Override
        public OrganizationContext[] newArray(int size) {
            return new OrganizationContext[size];
        }
    };
}
