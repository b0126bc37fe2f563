package epic.mychart.android.library.utilities;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Whether this build of the library is a test library (a build for an organization to try, that
 * expires), as the build's resources say.
 */
public final class TestLibraryConfig {

    private TestLibraryConfig() {
    }

    public static boolean isTestLibrary() {
        // False before the library has a context.
        return MyChartManager.applicationContext != null
                && MyChartManager.applicationContext.getResources().getBoolean(R.bool.wp_is_test_library);
    }

    public static String getExpiredTitle() {
        // Unlike isTestLibrary, this and getExpiredMessage throw when the library has no context.
        return MyChartManager.applicationContext.getString(R.string.wp_test_library_expired_title);
    }

    public static String getExpiredMessage() {
        // The expiration text goes in as the build gives it, yyyy-MM-dd, and may be null.
        return MyChartManager.applicationContext.getString(R.string.wp_test_library_expired_message,
                LibraryExpiration.getExpirationDateString());
    }
}
