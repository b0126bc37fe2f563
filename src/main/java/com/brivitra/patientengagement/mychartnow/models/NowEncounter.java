/*
 * Holds the patient's current encounter as Gson reads it from the CSN, ContextType, DepartmentName
 * and Activities fields, and presents it to the core session as an IPEEncounter. The CSN serves as
 * both identifiers. The greeting and welcome text are built from string resources with the
 * patient's nickname and the department name, and each returns null when its input is missing.
 * Parcelling writes the object as one JSON string, as NowActivity does.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The patient's current encounter (a hospital stay) and the activities offered in it. Parcelled as
 * its JSON.
 */
public class NowEncounter implements IPEEncounter, Parcelable {
    @SerializedName("CSN")
    private String csn;
    @SerializedName("ContextType")
    private NowContextType contextType;
    @SerializedName("DepartmentName")
    private String departmentName;
    @SerializedName("Activities")
    private ArrayList<NowActivity> activities;

    @Override
    public String getIdentifier() {
        // The CSN serves both as this identifier and as the universal one below.
        return csn;
    }

    @Override
    public String getUniversalIdentifier() {
        return csn;
    }

    /** Null: the encounter's services are reached at the patient's URL. */
    @Override
    public String getWebServiceUrl(UrlType urlType) {
        return null;
    }

    public NowContextType getContextType() {
        // Gson maps ContextType through the enum's SerializedName values; a value matching no
        // constant leaves this null.
        return contextType;
    }

    public ArrayList<NowActivity> getActivities() {
        // Null when the JSON had no Activities field.
        return activities;
    }

    public CharSequence getGreeting(Context context, PatientContext patientContext) {
        // Without a patient there is no nickname to insert, so the method returns null instead of
        // a greeting with no name.
        if (patientContext == null || patientContext.getPatient() == null) {
            return null;
        }
        return context.getString(R.string.wp_mychartnow_greeting, patientContext.getPatient().getNickname());
    }

    /** Null when the encounter has no department. */
    public CharSequence getWelcomeMessage(Context context, PatientContext patientContext) {
        // A whitespace-only department counts as missing.
        if (StringUtils.isNullOrWhiteSpace(departmentName)) {
            return null;
        }
        return context.getString(R.string.wp_mychartnow_welcome_message, departmentName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The activities are written nested inside this JSON, not through their own writeToParcel.
        dest.writeString(GsonUtil.getGson().toJson(this));
    }

    public static final Creator<NowEncounter> CREATOR = new Creator<NowEncounter>() {
        @Override
        public NowEncounter createFromParcel(Parcel in) {
            return GsonUtil.getGson().fromJson(in.readString(), NowEncounter.class);
        }

        @Override
        public NowEncounter[] newArray(int size) {
            return new NowEncounter[size];
        }
    };
}
