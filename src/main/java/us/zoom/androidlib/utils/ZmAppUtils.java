package us.zoom.androidlib.utils;

import android.content.Context;

public class ZmAppUtils {
    /** The package of the app that embeds the SDK. */
    public static String getHostPackageName(Context context) {
        // Uses the application context, so any context of the app gives the same package.
        return context.getApplicationContext().getPackageName();
    }
}
