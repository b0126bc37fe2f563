package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.utilities.StringHelper;

/**
 * Checks values carried by notifications.
 */
public final class PushNotificationUtil {

    private PushNotificationUtil() {
    }

    /** An appointment's contact serial number: digits only. */
    public static boolean isValidCsn(String csn) {
        // matches needs the whole string to be digits. For example, "12345" passes; "12a", "-1"
        // and "" fail.
        return !StringHelper.isNullOrEmpty(csn) && csn.matches("\\d+");
    }
}
