package com.brivitra.patientengagement.core.utilities;

/**
 * Device-wide state of the app.
 */
public class DeviceUtil {
    /**
     * Static and never saved, so it starts false in each process and changes only through the
     * setter.
     */
    private static boolean _customTabsOpened;

    private DeviceUtil() {
    }

    /** Whether a custom tab (in-app browser) the app opened is showing. */
    public static boolean getCustomTabsOpened() {
        return _customTabsOpened;
    }

    public static void setCustomtabsOpened(boolean opened) {
        _customTabsOpened = opened;
    }
}
