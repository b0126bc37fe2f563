/*
 * Wraps android.util.Log so that each level takes a format string and arguments.
 */
package us.zoom.androidlib.util;

import android.util.Log;

/**
 * Logging with printf-style messages; the message is only formatted when it is written.
 */
public class ZMLog {
    private static final String TAG = "ZMLog";

    public static boolean isLogEnabled() {
        // Checks the fixed tag "ZMLog" at DEBUG, not the tag that callers pass to the log methods.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void e(String tag, Throwable t, String fmt, Object... args) {
        Log.e(tag, format(fmt, args), t);
    }

    private static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "";
        }
        // With no arguments the text is used as is, so a lone "%" does not throw. With arguments,
        // format("%d users", 3) gives "3 users".
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }
}
