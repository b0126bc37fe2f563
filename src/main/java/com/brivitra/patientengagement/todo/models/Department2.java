/*
 * Carries a department's name and time-zone id, filled by Gson from the Name and TimeZoneID keys
 * and passed between components as a Parcelable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The department an appointment or provider is in, with its time zone.
 */
public class Department2 implements Parcelable {
    @SerializedName("Name")
    private String name;
    @SerializedName("TimeZoneID")
    private String timeZoneId;

    /**
     * The empty constructor leaves both fields null until Gson fills them.
     */
    public Department2() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, name then time-zone id; changing
     * one order without the other swaps the two values.
     */
    private Department2(Parcel in) {
        name = in.readString();
        timeZoneId = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(timeZoneId);
    }

    public static final Creator<Department2> CREATOR = new Creator<Department2>() {
        @Override
        public Department2 createFromParcel(Parcel in) {
            return new Department2(in);
        }

        @Override
        public Department2[] newArray(int size) {
            return new Department2[size];
        }
    };
}
