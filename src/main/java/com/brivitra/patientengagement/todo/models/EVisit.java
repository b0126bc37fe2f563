/*
 * Holds the reason for an e-visit, read by Gson from the ReasonForVisit key and sent through a
 * Parcel as one string.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The e-visit an appointment came from.
 */
public class EVisit implements Parcelable {
    @SerializedName("ReasonForVisit")
    private String reasonForVisit;

    /**
     * Empty instance for Gson, with the reason null until it is filled.
     */
    public EVisit() {
    }

    /**
     * Reads the single string writeToParcel writes; a null reason comes back as null.
     */
    private EVisit(Parcel in) {
        reasonForVisit = in.readString();
    }

    public String getReasonForVisit() {
        return reasonForVisit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reasonForVisit);
    }

    public static final Creator<EVisit> CREATOR = new Creator<EVisit>() {
        @Override
        public EVisit createFromParcel(Parcel in) {
            return new EVisit(in);
        }

        @Override
        public EVisit[] newArray(int size) {
            return new EVisit[size];
        }
    };
}
