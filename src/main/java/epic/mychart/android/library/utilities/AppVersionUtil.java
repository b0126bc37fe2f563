/*
 * Reads the host app's version name from the package manager, and falls back to "0" whenever it
 * cannot be read.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The host app's version name, e.g. "9.4.2"; "0" before the library is started.
 */
public final class AppVersionUtil {

    private AppVersionUtil() {
    }

    public static String getAppVersion() {
        Context context = MyChartManager.applicationContext;
        // Before the library has an application context there is no package to query.
        if (context == null) {
            return "0";
        }
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package may declare no version name, which also yields "0".
            return version == null ? "0" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
