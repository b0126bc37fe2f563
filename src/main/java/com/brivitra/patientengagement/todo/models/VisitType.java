/*
 * Holds an appointment's visit type name, which Gson fills from the JSON field "Name". The class
 * is a Parcelable so the value can travel in bundles and intents. The parcel carries only that one
 * string, and it is written and read in the same order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The type of an appointment's visit.
 */
public class VisitType implements Parcelable {
    @SerializedName("Name")
    private String name;

    public VisitType() {
    }

    /**
     * Reads the one string that writeToParcel writes; a field added later must be written and read
     * at the same position.
     */
    private VisitType(Parcel in) {
        name = in.readString();
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    /**
     * Android rebuilds instances through this creator, and newArray supplies typed arrays of the
     * requested size.
     */
    public static final Creator<VisitType> CREATOR = new Creator<VisitType>() {
        @Override
        public VisitType createFromParcel(Parcel in) {
            return new VisitType(in);
        }

        @Override
        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };
}
