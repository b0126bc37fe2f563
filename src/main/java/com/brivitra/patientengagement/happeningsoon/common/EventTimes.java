/*
 * Turns an event's start into short hour-and-minute text: the server string with its time zone is
 * parsed first, and if that yields null the event's fallback date is formatted instead.
 */
package com.brivitra.patientengagement.happeningsoon.common;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.model.EventItem;

import java.util.Date;

/**
 * When an event starts, as shown.
 */
public final class EventTimes {
    private EventTimes() {
    }

    public static String getTimeText(EventItem event) {
        Date start = DateUtil.getDateTimeWithTimeZoneFromServerDateFormat(event.getStartDateString());
        return DateUtil.getDateString(start != null ? start : event.getFallbackDate(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
    }
}
