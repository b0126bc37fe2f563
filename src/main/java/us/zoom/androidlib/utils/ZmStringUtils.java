package us.zoom.androidlib.utils;

import android.text.TextPaint;
import android.text.TextUtils;

public class ZmStringUtils {
    public static boolean isEmptyOrNull(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmptyOrSpace(String s) {
        // trim drops all characters up to space, so text of only tabs or newlines counts as blank.
        return s == null || s.trim().length() == 0;
    }

    /** Two nulls count as the same string. */
    public static boolean isSameString(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A null on either side never matches. */
    public static boolean isSameStringForNotAllowNull(String a, String b) {
        return a != null && a.equals(b);
    }

    /** Cuts the text with an ellipsis at the end so that it fits the width in pixels. */
    public static String ellipseString(String text, int width, TextPaint paint) {
        if (text == null) {
            return "";
        }
        // Negative widths are treated as 0. Null text gives "".
        return TextUtils.ellipsize(text, paint, Math.max(width, 0), TextUtils.TruncateAt.END).toString();
    }
}
