/*
 * Carries one EncounterProviderItem inside a Parcel for the member's drill-down screen.
 * writeToParcel writes the item with writeParcelable, and the Parcel constructor reads it back
 * with the item class's loader, so a null item stays null on both sides.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A treatment team member handed to the member's drill-down screen.
 */
public class EncounterProviderWrapper implements Parcelable {
    private final EncounterProviderItem item;

    public EncounterProviderWrapper(EncounterProviderItem item) {
        this.item = item;
    }

    private EncounterProviderWrapper(Parcel in) {
        // The item class's loader lets readParcelable find the CREATOR of the class that
        // writeParcelable recorded.
        item = in.readParcelable(EncounterProviderItem.class.getClassLoader());
    }

    public EncounterProviderItem getItem() {
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(item, flags);
    }

    public static final Creator<EncounterProviderWrapper> CREATOR = new Creator<EncounterProviderWrapper>() {
        @Override
        public EncounterProviderWrapper createFromParcel(Parcel in) {
            return new EncounterProviderWrapper(in);
        }

        @Override
        public EncounterProviderWrapper[] newArray(int size) {
            return new EncounterProviderWrapper[size];
        }
    };
}
