/*
 * Makes a CareTeamMember rebuildable from a Parcel: CREATOR's createFromParcel calls the private
 * constructor, which hands the Parcel to the superclass to read its fields.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.os.Parcel;

/**
 * A member of the treatment team of a hospital stay.
 */
public class EncounterProviderItem extends CareTeamMember {
    private EncounterProviderItem(Parcel in) {
        super(in);
    }

    public static final Creator<EncounterProviderItem> CREATOR = new Creator<EncounterProviderItem>() {
        @Override
        public EncounterProviderItem createFromParcel(Parcel in) {
            return new EncounterProviderItem(in);
        }

        @Override
        public EncounterProviderItem[] newArray(int size) {
            return new EncounterProviderItem[size];
        }
    };
}
