package com.brivitra.patientengagement.happeningsoon.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Something that happens in a hospital stay (a medication given, a test): what and when.
 */
public class EventItem {
    @SerializedName("ID")
    private String id;
    @SerializedName("Title")
    private String title;
    /**
     * Start and end arrive as server strings with a time zone and are parsed when shown. Only the
     * fallback dates are parsed by Gson.
     */
    @SerializedName("StartDate")
    private String startDate;
    /**
     * getEndDate returns the fallback end, not this string.
     */
    @SerializedName("EndDate")
    private String endDate;
    @SerializedName("FallbackDate")
    private Date fallbackDate;
    @SerializedName("FallbackEndDate")
    private Date fallbackEndDate;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStartDateString() {
        return startDate;
    }

    public String getEndDateString() {
        return endDate;
    }

    /** The start, when the server sent no start with its time zone. */
    public Date getFallbackDate() {
        return fallbackDate;
    }

    /** The end, when the server sent no end with its time zone. */
    public Date getEndDate() {
        return fallbackEndDate;
    }
}
