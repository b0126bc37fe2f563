package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.text.Html;

import androidx.annotation.StringRes;
import androidx.core.text.BidiFormatter;

import java.util.Locale;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, empty or only whitespace. trim() drops only characters up to U+0020, so other
     * space characters count as text.
     */
    public static boolean isNullOrWhiteSpace(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** Equal, with two nulls counting as equal. */
    public static boolean isEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isEqualIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /** Lower case by US rules, whatever the device language. */
    public static String usLowerCase(String value) {
        return value == null ? null : value.toLowerCase(Locale.US);
    }

    /** The text of an HTML snippet, without its tags. */
    public static String removeHtml(String html) {
        // Entities are decoded as well as tags removed, and the ends are trimmed. Null stays null.
        return html == null ? null : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** "numerator/denominator". */
    public static String getFractionString(String numerator, String denominator) {
        // A null part shows as the text "null"; for example, (3, null) gives "3/null".
        return numerator + "/" + denominator;
    }

    /** A string resource formatted with arguments that keep their own text direction. */
    public static String getBidiStringFromResources(Context context, @StringRes int resId, Object... args) {
        BidiFormatter formatter = BidiFormatter.getInstance();
        // Each argument is wrapped so that a right-to-left value does not reorder the sentence
        // around it. Null stays null. Every wrapped value is a string, so the resource must use %s
        // even for numbers.
        Object[] wrapped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            wrapped[i] = args[i] == null ? null : formatter.unicodeWrap(args[i].toString());
        }
        return context.getString(resId, wrapped);
    }
}
