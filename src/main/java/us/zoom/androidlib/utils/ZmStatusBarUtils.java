package us.zoom.androidlib.utils;

import android.content.Context;

public class ZmStatusBarUtils {
    /** The system's status bar height in pixels, or 0 when the system does not define it. */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the framework has no such dimension.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
