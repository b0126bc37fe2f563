/*
 * Holds one encounter activity as Gson reads it from the Type and Title fields. Parcelling writes
 * the object as a single JSON string with the shared Gson, and CREATOR parses it back, so the
 * parcelled form follows the JSON mapping.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * One activity of an encounter (e.g. its test results). Parcelled as its JSON.
 */
public class NowActivity implements Parcelable {
    @SerializedName("Type")
    private ActivityType activityType;
    @SerializedName("Title")
    private String title;

    public ActivityType getActivityType() {
        return activityType;
    }

    /** The organization's title for the activity, else the type's own. */
    public String getTitle(Context context, PatientContext patientContext) {
        // A non-blank stored title wins; without a type the stored value, which may be null or
        // blank, is returned as is. For example, Title "  " with type TestResults yields the test
        // results string resource.
        if (!StringUtils.isNullOrWhiteSpace(title) || activityType == null) {
            return title;
        }
        return context.getString(activityType.getDefaultTitle());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object is written as one string, which createFromParcel must read back as
        // exactly one string.
        dest.writeString(GsonUtil.getGson().toJson(this));
    }

    public static final Creator<NowActivity> CREATOR = new Creator<NowActivity>() {
        @Override
        public NowActivity createFromParcel(Parcel in) {
            // Reading builds a new instance; fields absent from the JSON keep their Java defaults.
            return GsonUtil.getGson().fromJson(in.readString(), NowActivity.class);
        }

        @Override
        public NowActivity[] newArray(int size) {
            return new NowActivity[size];
        }
    };
}
