/*
 * Adds an encounter to a PatientContext, so a context names an organization, a user, a patient and
 * an encounter. Equality and hash extend the parent's with the encounter identifier. Parcelling
 * appends that identifier after the parent's three. Reading a parcel back goes through
 * BedsideContext.CREATOR.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import java.util.Objects;

/**
 * A patient in one of their encounters.
 */
public class EncounterContext extends PatientContext {
    private final IPEEncounter _encounter;

    EncounterContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter) {
        super(organization, user, patient);
        _encounter = encounter;
    }

    public IPEEncounter getEncounter() {
        return _encounter;
    }

    static String idOf(IPEEncounter encounter) {
        return encounter == null ? null : encounter.getIdentifier();
    }

    @Override
    public boolean equals(Object o) {
        // The cast relies on the organization-level check that both objects have the same runtime
        // class; a null encounter compares as a null identifier.
        return super.equals(o) && Objects.equals(idOf(_encounter), idOf(((EncounterContext) o)._encounter));
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(idOf(_encounter));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(idOf(_encounter));
    }

    public static final Creator<EncounterContext> CREATOR = new Creator<EncounterContext>() {
        @Override
        public EncounterContext createFromParcel(Parcel in) {
            return BedsideContext.CREATOR.createFromParcel(in);
        }

        @Override
        public EncounterContext[] newArray(int size) {
            return new EncounterContext[size];
        }
    };
}
