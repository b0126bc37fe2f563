/*
 * A provider's name and department, read by Gson from the Name and Department keys and sent
 * through a Parcel with the department nested inside it; there is no public constructor.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A provider of an appointment, with the department they work in.
 */
public class Provider2 implements Parcelable {
    @SerializedName("Name")
    private String name;
    @SerializedName("Department")
    private Department2 department;

    private Provider2(Parcel in) {
        name = in.readString();
        // The department is read with Department2's class loader so its CREATOR can be found, and
        // it must follow the name, as writeToParcel writes it.
        department = in.readParcelable(Department2.class.getClassLoader());
    }

    public String getName() {
        return name;
    }

    public Department2 getDepartment() {
        return department;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(department, flags);
    }

    public static final Creator<Provider2> CREATOR = new Creator<Provider2>() {
        @Override
        public Provider2 createFromParcel(Parcel in) {
            return new Provider2(in);
        }

        @Override
        public Provider2[] newArray(int size) {
            return new Provider2[size];
        }
    };
}
