package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Represents time zone information.
 */
public class TimeZoneInfo implements Comparable {
    private Date instant;
    @SerializedName("Title")
    private String title;
    private TimeZone timeZone;
    private String displayName;
    private String offsetText;
    private String gmtOffset;
    private String cityName;
    private boolean preferred = false;
    private boolean primary = false;

    public TimeZoneInfo(String timeZoneTitle) {
        title = timeZoneTitle;
        init();
    }

    /**
     * Init based on a given instant instead of the current instant.
     *
     * @param timeZoneTitle The title of the time zone info
     * @param instant       The instant to init it as
     */
    public TimeZoneInfo(String timeZoneTitle, Date instant) {
        this.title = timeZoneTitle;
        this.instant = instant;
        init();
    }

    /**
     * Converts a millisecond offset to an offset string in the format "hh:mm".
     *
     * @param millisecondsOffset Number of milliseconds offset
     * @return A string representing the offset
     */
    private String formatOffset(int millisecondsOffset) {
        // Negative offsets recurse on the absolute value and get a leading minus, e.g. -19800000
        // ms becomes "-05:30".
        String prefix = "";
        if (millisecondsOffset < 0) {
            prefix = "-";
            millisecondsOffset = -millisecondsOffset;
            return prefix + formatOffset(millisecondsOffset);
        } else {
            long hours = TimeUnit.MILLISECONDS.toHours(millisecondsOffset);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisecondsOffset) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisecondsOffset));
            return prefix + String.format("%02d:%02d", hours, minutes);
        }
    }

    /**
     * Sets every derived field from the title; TimeZone.getTimeZone falls back to GMT for IDs it
     * does not recognize, and without an instant the current time is used.
     */
    private void init() {
        timeZone = TimeZone.getTimeZone(title);
        if (instant == null) {
            Calendar calendar = Calendar.getInstance(timeZone);
            instant = calendar.getTime();
        }

        // Get city name from last token of ID
        String tzId = timeZone.getID();
        // The city is the last slash segment with underscores as spaces, e.g. "America/New_York"
        // gives "New York".
        String[] tzIdParts = tzId.split("/");
        cityName = tzIdParts[tzIdParts.length - 1].replace('_', ' ');

        boolean daylightSavings = timeZone.inDaylightTime(instant);
        displayName = timeZone.getDisplayName(daylightSavings, TimeZone.LONG);

        offsetText = timeZone.getDisplayName(daylightSavings, TimeZone.SHORT);

        if (offsetText.startsWith("GMT")) {
            // Already in the GMT format, just use it
            gmtOffset = offsetText;
        } else {
            // The short name doesn't start with GMT, so calculate the GMT offset manually.
            gmtOffset = "GMT" + formatOffset(getUtcOffsetMillis());
        }

        // Drop the leading zero of the hour
        // e.g.
        // 'GMT+05:30' -> 'GMT+5:30'
        // 'EDT' -> 'EDT'
        offsetText = offsetText.replace("+0", "+");
        // Strip whole-hour minutes
        // e.g.
        // 'GMT+5:00' -> 'GMT+5'
        // '+0:00' -> '+0'
        offsetText = offsetText.replace(":00", "");

    }

    /**
     * Gets a name for a city that corresponds to the time zone.
     *
     * @return A name for a city that corresponds to the time zone
     */
    public String getCityName() {
        if (cityName == null || cityName.isEmpty()) {
            init();
        }

        return cityName;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * Returns the UTC time zone offset in milliseconds for the specified instant
     *
     * @return The UTC offset of this TimeZoneInfo in milliseconds, taking daylight savings into account
     */
    public int getUtcOffsetMillis() {
        // Daylight time adds the zone's daylight saving amount to the raw offset; GMT is shortcut
        // to zero.
        if (timeZone.getID().equals("GMT")) {
            return 0;
        }

        boolean daylightSavings = timeZone.inDaylightTime(instant);
        int utcOffset = timeZone.getRawOffset();
        if (daylightSavings) {
            utcOffset += timeZone.getDSTSavings();
        }
        return utcOffset;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public String getGmtOffset() {
        if (gmtOffset == null || gmtOffset.isEmpty()) {
            init();
        }

        return gmtOffset;
    }

    /**
     * Primary zones sort before preferred ones, then the rest by city name; zones in the same
     * group are ordered by city name.
     */
    public int compareTo(Object obj) {
        TimeZoneInfo otherTimeZoneInfo = (TimeZoneInfo) obj;

        if (this.isPrimary() && !otherTimeZoneInfo.isPrimary()) {
            return -1;
        } else if (otherTimeZoneInfo.isPrimary() && !this.isPrimary()) {
            return 1;
        } else if (this.isPreferred() && !otherTimeZoneInfo.isPreferred()) {
            return -1;
        } else if (otherTimeZoneInfo.isPreferred() && !this.isPreferred()) {
            return 1;
        } else {
            return this.getCityName().compareTo(otherTimeZoneInfo.getCityName());
        }
    }

    public String getOffsetText() {
        if (offsetText == null || offsetText.isEmpty()) {
            init();
        }

        return offsetText;
    }

    public String getDisplayName() {
        if (displayName == null || displayName.isEmpty()) {
            init();
        }

        return displayName;
    }

    /**
     * Equality and hash use only the title, so two infos for the same zone at different instants
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || TimeZoneInfo.class != obj.getClass()) {
            return false;
        }

        TimeZoneInfo that = (TimeZoneInfo) obj;
        return Objects.equals(title, that.title);
    }

    public TimeZone getTimeZone() {
        if (timeZone == null) {
            init();
        }
        return timeZone;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title);
    }

    public boolean isPreferred() {
        return preferred;
    }
}
