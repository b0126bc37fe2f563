package epic.mychart.android.library.utilities;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the web services write them, and as the library shows them.
 */
public final class DateUtil {

    /** The date formats of the web services. */
    public enum DateFormatType {
        /**
         * These patterns carry no zone, so they are read in the device's default time zone.
         */
        SERVER("yyyy-MM-dd'T'HH:mm:ss"),
        SERVER_DATE("yyyy-MM-dd"),
        /**
         * XXX accepts "Z" as well as offsets like "+05:00".
         */
        ISO_8601("yyyy-MM-dd'T'HH:mm:ssXXX"),
        /** Display formats: a date, a date with its time (skeletons for the user's locale). */
        DATE("yMMMd"),
        DATETIME("yMMMdjmm");

        private final String pattern;

        DateFormatType(String pattern) {
            this.pattern = pattern;
        }
    }

    /** The display formats, in the user's formatter locale. */
    public enum DateFormatStringType {
        MONTH_DATE_SHORT("MMMd");

        private final String skeleton;

        DateFormatStringType(String skeleton) {
            this.skeleton = skeleton;
        }
    }

    private DateUtil() {
    }

    /** The date written in the format; null when it is empty or not in that format. */
    public static Date parse(String value, DateFormatType type) {
        if (StringHelper.isNullOrEmpty(value)) {
            return null;
        }
        try {
            // Locale.US keeps digits and month names ASCII whatever the user's locale. A new
            // formatter is made per call, since SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat(type.pattern, Locale.US).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Context context, Date date, DateFormatType type) {
        return new SimpleDateFormat(type.pattern, Locale.US).format(date);
    }

    public static DateFormat getDateFormat(DateFormatStringType type) {
        Locale locale = LocaleUtil.getLocale();
        // The skeleton becomes the locale's own field order, for example "MMM d" in en-US.
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, type.skeleton), locale);
    }

    /** A server date and time ("2021-03-04T08:30:00", or a date alone); null when unreadable. */
    public static Date parseDateTime(String value) {
        Date date = parse(value, DateFormatType.SERVER);
        // SERVER is tried first: parse(String) does not need to consume the whole text, so
        // SERVER_DATE would accept a date-time and drop its time.
        return date != null ? date : parse(value, DateFormatType.SERVER_DATE);
    }

    /** The date as the user reads it, in the formatter locale (DATE or DATETIME). */
    public static String formatDate(Context context, Date date, DateFormatType type) {
        Locale locale = LocaleUtil.getLocale();
        // Only DATE and DATETIME are skeletons. "j" gives a 12- or 24-hour clock by locale.
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, type.pattern), locale).format(date);
    }
}
