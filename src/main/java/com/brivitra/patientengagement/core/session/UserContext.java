/*
 * Adds a signed-in user to an OrganizationContext and answers questions about that user's patients
 * by asking ContextProvider for the current list on every call, so nothing is cached here.
 * Identity combines the organization and user identifiers, and hashCode chains them: an
 * organization id hash of 2 and a user id hash of 3 give 2 * 31 + 3 = 65, and a null id adds 0.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A signed-in user of an organization.
 */
public class UserContext extends OrganizationContext {
    private final IPEUser _user;

    UserContext(IPEOrganization organization, IPEUser user) {
        super(organization);
        _user = user;
    }

    public IPEUser getUser() {
        return _user;
    }

    /** The patients the user can see, the user themself first. */
    public List<IPEPatient> getPatients() {
        return ContextProvider.get().getPatients(getOrganization(), _user);
    }

    public List<IPEPerson> getPersonList() {
        return new ArrayList<IPEPerson>(getPatients());
    }

    public boolean hasProxySubjects() {
        // The patient list starts with the user, so more than one entry means at least one proxy
        // subject.
        return getPatients().size() > 1;
    }

    public boolean isSameUser(UserContext other) {
        // Unlike equals, this ignores the runtime class, so a user context and a patient context
        // of the same user match.
        return other != null && Objects.equals(idOf(getOrganization()), idOf(other.getOrganization()))
                && Objects.equals(idOf(_user), idOf(other._user));
    }

    static String idOf(IPEUser user) {
        return user == null ? null : user.getIdentifier();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(idOf(_user), idOf(((UserContext) o)._user));
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(idOf(_user));
    }

    @Override
    public String toString() {
        return super.toString() + ", user " + idOf(_user);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(idOf(_user));
    }

    public static final Creator<UserContext> CREATOR = new Creator<UserContext>() {
        @Override
        public UserContext createFromParcel(Parcel in) {
            in.readString();
            return ContextProvider.get().getUserContext(in.readString());
        }

        @Override
        public UserContext[] newArray(int size) {
            return new UserContext[size];
        }
    };
}
