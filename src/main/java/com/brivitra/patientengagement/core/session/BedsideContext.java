/*
 * Adds a bedside encounter on top of EncounterContext. It recreates one from a parcel by reading
 * identifiers and looking the objects up again in ContextProvider.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

/**
 * A patient in a hospital (bedside) encounter.
 */
public class BedsideContext extends EncounterContext {

    BedsideContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter) {
        super(organization, user, patient, encounter);
    }

    public static final Creator<BedsideContext> CREATOR = new Creator<BedsideContext>() {
        @Override
        public BedsideContext createFromParcel(Parcel in) {
            // The first string is read and dropped. The user, patient and encounter identifiers
            // follow in that order, and the result is null when the provider does not know any one
            // of them.
            in.readString();
            String userId = in.readString();
            String patientId = in.readString();
            return ContextProvider.get().getBedsideContext(userId, patientId, in.readString());
        }

        @Override
        public BedsideContext[] newArray(int size) {
            return new BedsideContext[size];
        }
    };
}
