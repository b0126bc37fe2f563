package epic.mychart.android.library.utilities;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Small string helpers used throughout the library.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(CharSequence value) {
        return isNullOrEmpty(value);
    }

    /**
     * Unlike isNullOrEmpty, whitespace alone counts as no content.
     */
    public static boolean hasContent(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * Null-safe equality; two nulls are equal.
     */
    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Constant-time comparison of a secret with its stored value; false when either is null.
     */
    public static boolean matches(String entered, String stored) {
        if (entered == null || stored == null) {
            return false;
        }
        byte[] a = entered.getBytes(StandardCharsets.UTF_8);
        byte[] b = stored.getBytes(StandardCharsets.UTF_8);
        // The length difference is folded in, so "ab" never matches "abc". The time depends on the
        // lengths, not on where the first difference lies.
        int diff = a.length ^ b.length;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    public static String toLowerCase(String value) {
        // Locale.US keeps lower casing from following the device locale, as Turkish dotted and
        // dotless i would.
        return value == null ? null : value.toLowerCase(Locale.US);
    }

    public static byte[] getBytes(CharSequence value) {
        return value == null ? new byte[0] : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static String stripNonDigits(String value) {
        // Every non-digit goes: "(608) 555-1234" gives "6085551234".
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    /**
     * Trims the value; null becomes "".
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The country part of a language or locale code, e.g. "en-us" or "en_US" gives "us".
     */
    public static String normalizeCode(String code) {
        // A null code throws. Without a separator the whole code is returned: "en" gives "en".
        String[] parts = code.trim().split("[-_]");
        return parts[parts.length - 1];
    }

    /**
     * The query part of a URL, lower case, without the "?"; "" when there is none.
     */
    public static String getQueryString(String url) {
        if (url == null) {
            return "";
        }
        String query = Uri.parse(url).getEncodedQuery();
        // The query stays percent-encoded, and the escapes are lowered too: "?A=1&B=%2F" gives
        // "a=1&b=%2f".
        return query == null ? "" : query.toLowerCase(Locale.US);
    }
}
