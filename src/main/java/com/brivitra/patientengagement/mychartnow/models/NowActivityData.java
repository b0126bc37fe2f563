package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.google.gson.annotations.SerializedName;

/**
 * What the Now component shows for a patient: the current encounter with its activities, and the
 * onboarding text of the welcome popup. Parcelled as its JSON.
 */
public class NowActivityData implements Parcelable {
    /**
     * Null when the JSON has no encounter; HeaderFragment then binds nothing.
     */
    @SerializedName("Encounter")
    private NowEncounter encounter;
    @SerializedName("OnboardingMessage")
    private String onboardingMessage;

    public NowEncounter getEncounter() {
        return encounter;
    }

    /** The encounter's context type, or null without an encounter. */
    public NowContextType getContextType() {
        return encounter == null ? null : encounter.getContextType();
    }

    public String getOnboardingMessage() {
        return onboardingMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The JSON carries the nested encounter and its activities by their serialized names, so
        // they need no parcel code of their own.
        dest.writeString(GsonUtil.getGson().toJson(this));
    }

    public static final Creator<NowActivityData> CREATOR = new Creator<NowActivityData>() {
        @Override
        public NowActivityData createFromParcel(Parcel in) {
            return GsonUtil.getGson().fromJson(in.readString(), NowActivityData.class);
        }

        @Override
        public NowActivityData[] newArray(int size) {
            return new NowActivityData[size];
        }
    };
}
