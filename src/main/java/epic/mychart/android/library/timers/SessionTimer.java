package epic.mychart.android.library.timers;

import android.os.Handler;
import android.os.Looper;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.BinaryUtil;

/**
 * Bounds the time a login may take to finish (two-factor, password change, terms): the session
 * is signed out when it runs out before the login workflow ends.
 */
public final class SessionTimer {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable expire = () -> BinaryUtil.logout(MyChartManager.applicationContext, true, false);

    private SessionTimer() {
    }

    /** Starts the bound, in minutes; 0 sets none. */
    public static void configure(int sessionTimeoutMinutes) {
        handler.removeCallbacks(expire);
        if (sessionTimeoutMinutes > 0) {
            handler.postDelayed(expire, sessionTimeoutMinutes * 60_000L);
        }
    }

    public static void clearTimers() {
        handler.removeCallbacks(expire);
    }
}
