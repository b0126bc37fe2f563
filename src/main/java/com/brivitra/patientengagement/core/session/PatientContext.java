/*
 * Adds a patient to a UserContext and decides whether that patient is someone other than the user.
 * As in the parent, the patient is identified by its identifier. The parcel carries the
 * organization, user and patient identifiers in that order, and the last two are used to fetch the
 * context from ContextProvider.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import java.util.Objects;

/**
 * A patient seen by a signed-in user: the user themself or one of their proxy subjects.
 */
public class PatientContext extends UserContext {
    private final IPEPatient _patient;

    PatientContext(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        super(organization, user);
        _patient = patient;
    }

    public IPEPatient getPatient() {
        return _patient;
    }

    /** True when the patient is not the user themself (index 0 of the user's patients). */
    public boolean isPatientProxy() {
        // A patient that knows its index answers directly. Any other patient is looked up in the
        // user's patient list, where indexOf gives -1 for a patient not in the list, so that case
        // also counts as not a proxy.
        if (_patient instanceof IPEPatientIndex) {
            return ((IPEPatientIndex) _patient).getPatientIndex() != 0;
        }
        return getPatients().indexOf(_patient) > 0;
    }

    public boolean isSamePatient(PatientContext other) {
        // A null other makes isSameUser return false, and the short-circuit keeps other._patient
        // from being read.
        return isSameUser(other) && Objects.equals(idOf(_patient), idOf(other._patient));
    }

    static String idOf(IPEPerson patient) {
        return patient == null ? null : patient.getIdentifier();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(idOf(_patient), idOf(((PatientContext) o)._patient));
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(idOf(_patient));
    }

    @Override
    public String toString() {
        return super.toString() + ", patient " + idOf(_patient);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(idOf(_patient));
    }

    public static final Creator<PatientContext> CREATOR = new Creator<PatientContext>() {
        @Override
        public PatientContext createFromParcel(Parcel in) {
            in.readString();
            String userId = in.readString();
            return ContextProvider.get().getPatientContext(userId, in.readString());
        }

        @Override
        public PatientContext[] newArray(int size) {
            return new PatientContext[size];
        }
    };
}
