package com.brivitra.patientengagement.core.utilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Dates as the portal's web services send them, and as the app shows them.
 */
public class DateUtil {
    /** A date, e.g. 2021-03-04 (a time after it is ignored). */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    /** An instant with its offset, e.g. 2021-03-04T14:30:00-05:00 or ...Z. */
    private static final String SERVER_DATE_TIME_ZONE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public enum DateFormatStyle {
        /** Mar 4, 2021 */
        MEDIUM_MONTH_DATE_YEAR,
        /** 3/4/21 */
        SHORT_MONTH_DATE_YEAR,
        /** 2:30 PM */
        SHORT_HOURS_MINUTES
    }

    private DateUtil() {
    }

    /** The local date of a server date string, or null when it is not one. */
    public static Date getDateFromServerDateFormat(String value) {
        // Only the first 10 characters (yyyy-MM-dd) are parsed. For example,
        // "2021-03-04T14:30:00Z" reads as 4 March 2021 at local midnight. Shorter strings give
        // null.
        if (value == null || value.length() < SERVER_DATE_FORMAT.length()) {
            return null;
        }
        return parse(value.substring(0, SERVER_DATE_FORMAT.length()), SERVER_DATE_FORMAT);
    }

    /** The instant of a server date-time string with offset, or null when it is not one. */
    public static Date getDateTimeWithTimeZoneFromServerDateFormat(String value) {
        // The offset must follow the seconds, so a value with fractional seconds such as
        // "14:30:00.123Z" gives null.
        return parse(value, SERVER_DATE_TIME_ZONE_FORMAT);
    }

    private static Date parse(String value, String pattern) {
        if (StringUtils.isNullOrWhiteSpace(value)) {
            return null;
        }
        // A new format is made on each call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the parsing independent of the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Out-of-range fields such as month 13 or 31 February give null instead of rolling over.
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getDateString(Date date, DateFormatStyle style) {
        if (date == null) {
            return "";
        }
        // The result follows the device's default locale and time zone.
        Locale locale = Locale.getDefault();
        switch (style) {
            case SHORT_MONTH_DATE_YEAR:
                return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date);
            case SHORT_HOURS_MINUTES:
                return DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(date);
            case MEDIUM_MONTH_DATE_YEAR:
            default:
                return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
        }
    }

    /** Calendar days from the date to today (negative for a date after today). */
    public static int getDaysSinceDate(Date date) {
        // Rounded, so a day of 23 or 25 hours (daylight saving) still counts as one, either way.
        long millis = startOfDay(new Date()).getTimeInMillis() - startOfDay(date).getTimeInMillis();
        // For example, 23 h / 24 h = 0.96, which rounds to 1. The date must not be null; the
        // isDate checks below test for null first.
        return (int) Math.round(millis / (double) TimeUnit.DAYS.toMillis(1));
    }

    public static boolean isDateToday(Date date) {
        return date != null && getDaysSinceDate(date) == 0;
    }

    public static boolean isDateYesterday(Date date) {
        return date != null && getDaysSinceDate(date) == 1;
    }

    public static boolean isDateTomorrow(Date date) {
        return date != null && getDaysSinceDate(date) == -1;
    }

    public static boolean isDateInPast(Date date) {
        // Compares instants, not days, so an earlier time today counts as past.
        return date != null && date.before(new Date());
    }

    /**
     * Midnight in the default time zone.
     */
    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
