package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Class that holds progress information for topics and sub-topics.
 */
public class Progress implements Parcelable {

    @SerializedName("ContentType")
    private int contentType;
    @SerializedName("Complete")
    private int complete = 0;
    @SerializedName("Total")
    private int total = 0;

    /**
     * Default constructor for GSON.
     */
    public Progress() {
    }

    public Progress(Parcel in) {
        this.contentType = in.readInt();
        this.complete = in.readInt();
        this.total = in.readInt();
    }

    /**
     * Constructor specifying what category to show progress for.
     *
     * @param category Category to show progress for.
     */
    public Progress(TaskType.Category2 category) {
        // The category's long value is narrowed to int for storage; values beyond int range would
        // wrap.
        this.contentType = (int) category.getLongValue();
        this.complete = 0;
        this.total = 0;
    }

    /**
     * Gets the number of completed items in the category set by {@link Progress#getContentType}.
     *
     * @return The number of completed items.
     */
    public int getComplete() {
        return complete;
    }

    /**
     * Get the category that this progress is for.
     *
     * @return The category.
     */
    public TaskType.Category2 getContentType() {
        return TaskType.Category2.fromCategoryValue(contentType);
    }

    /**
     * Gets the fraction complete: 0 if both counts are 0, NaN if only the total is 0.
     *
     * @return The fraction complete, 0 or NaN.
     */
    public float getPercentComplete() {
        // With no items at all the progress is 0 rather than NaN, so an empty category shows as
        // not started.
        if (total == 0 && complete == 0) {
            return 0.0f;
        }
        // Complete with a zero total gives NaN, which callers must handle before showing a
        // percentage.
        return total == 0 ? Float.NaN : ((float) complete / (float) total);
    }

    /**
     * Gets the total number of items in the category set by {@link Progress#getContentType}.
     *
     * @return The total number of items.
     */
    public int getTotal() {
        return total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.contentType);
        parcel.writeInt(this.complete);
        parcel.writeInt(this.total);
    }

    public static final Creator<Progress> CREATOR = new Creator<Progress>() {
        @Override
        public Progress createFromParcel(Parcel parcel) {
            return new Progress(parcel);
        }

        @Override
        public Progress[] newArray(int i) {
            return new Progress[i];
        }
    };

}
