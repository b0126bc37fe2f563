package epic.mychart.android.library.utilities;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The date a test library stops working, as the build sets it (resource
 * wp_test_library_expiration, yyyy-MM-dd; empty when the build has none).
 */
public final class LibraryExpiration {

    private LibraryExpiration() {
    }

    public static boolean hasExpiration() {
        return !StringHelper.isNullOrEmpty(getExpirationDateString());
    }

    public static String getExpirationDateString() {
        // Null before the library has a context, so hasExpiration is then false; a blank resource
        // counts as none.
        return MyChartManager.applicationContext == null ? null
                : MyChartManager.applicationContext.getString(R.string.wp_test_library_expiration).trim();
    }
}
