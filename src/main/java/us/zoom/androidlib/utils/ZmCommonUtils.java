package us.zoom.androidlib.utils;

import android.os.Build;
import android.view.WindowManager;

public class ZmCommonUtils {
    /** From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY; older types are refused. */
    public static int getSystemAlertWindowType(int type) {
        // Below O, the given type is returned unchanged.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : type;
    }
}
