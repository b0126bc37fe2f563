/*
 * Holds a name and value that Gson maps to the JSON keys Name and Value and that Android can pass
 * in a Parcel. writeToParcel and CREATOR must agree on the order of the two fields.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A name and value passed to a portal web page.
 */
public class Parameter implements Parcelable {
    @SerializedName("Name")
    private final String _name;
    @SerializedName("Value")
    private final String _value;

    public Parameter(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeString(_value);
    }

    public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the name is read before the value, in the
            // same order writeToParcel writes them. A null name or value round-trips as null.
            return new Parameter(in.readString(), in.readString());
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
