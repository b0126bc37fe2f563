/*
 * Wraps the library's private SharedPreferences files, reached through the application context
 * saved by initialize. initialize must run before any read or write, because getStore dereferences
 * that context and a call made earlier throws NullPointerException; isAvailable lets callers check
 * first. Every write uses apply, so the in-memory value changes at once and the disk write follows
 * in the background.
 */
package epic.mychart.android.library.utilities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The library's persisted settings, one SharedPreferences file for the whole library.
 */
public final class PreferenceStore {
    private static final String STORE_NAME = "epic.mychart.android.library.preferences";
    private static Context appContext;

    private PreferenceStore() {
    }

    public static void initialize(Application application) {
        appContext = application.getApplicationContext();
    }

    /** The prefix of the settings kept per organization and patient. */
    public static String getKeyPrefix() {
        // For example, organization ORG1 and patient 42 give "ORG1_42_".
        return epic.mychart.android.library.general.CustomStrings.getOrganizationId() + "_" + AppSession.getWprId() + "_";
    }

    public static boolean isAvailable() {
        return appContext != null;
    }

    private static SharedPreferences prefs() {
        return getStore(STORE_NAME);
    }

    public static SharedPreferences getStore(String name) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static String get(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public static long get(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, Boolean value) {
        // A null value is stored as false.
        prefs().edit().putBoolean(key, value != null && value).apply();
    }

    /**
     * Stores a String, Boolean, Integer or Long under its own type; anything else as its text.
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        // Each type goes to its matching typed setter, and must be read back with the matching
        // getter. Strings and every other type fall through to the text branch.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A null string removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static Set<String> getStringSet(String key) {
        // Copied because the set SharedPreferences returns must not be changed.
        return new HashSet<>(prefs().getStringSet(key, new HashSet<String>()));
    }

    public static void putStringSet(String key, Set<String> values) {
        // Copied so later changes to the caller's set do not reach the store.
        prefs().edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
