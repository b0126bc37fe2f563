/*
 * Static helpers for SDK mode: checking whether the customized meeting UI is in effect, whether
 * the app's process is in the foreground, and starting conference work after waiting for the
 * conference process. handleUrlAction and preloadConfProcess both go through runWhenConfReady. It
 * polls on a shared Handler and clears the preloaded flag if the process never becomes ready. The
 * notification handle is a plain static holder.
 */
package com.belrozo.videobox.sdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Handler;

import com.belrozo.videobox.VideoBoxApplication;
import com.belrozo.videobox.mainboard.Mainboard;
import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.util.PreferenceUtil;

import java.util.Iterator;
import java.util.List;

import us.zoom.androidlib.utils.ZmStringUtils;
import us.zoom.sdk.InMeetingNotificationHandle;

public class SdkUiHelper {
    private static final String TAG;
    private static Handler handler;
    private static InMeetingNotificationHandle notificationHandle;

    public SdkUiHelper() {
    }

    public static boolean isCustomizedUiEnabled() {
        // All three must hold: SDK mode, the PTApp flag, and the stored preference, which defaults
        // to false. With no application instance it returns false.
        return VideoBoxApplication.getInstance() == null ? false : VideoBoxApplication.getInstance().isSDKMode() && PTApp.getInstance().isSdkEnableCustomizedUI() && PreferenceUtil.readBooleanValue("sdk_use_customized_meeting_ui", false);
    }

    public static boolean isAppInForeground() {
        if (VideoBoxApplication.getInstance() == null) {
            return false;
        } else {
            ActivityManager activityManager = (ActivityManager)VideoBoxApplication.getInstance().getSystemService("activity");
            List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            // getRunningAppProcesses can return null, which is treated as background.
            if (procInfos == null) {
                return false;
            } else {
                Iterator<RunningAppProcessInfo> iterator = procInfos.iterator();

                while(iterator.hasNext()) {
                    RunningAppProcessInfo info = iterator.next();
                    if (info != null && info.processName.equals(VideoBoxApplication.getInstance().getPackageName())) {
                        // The first process with the package name decides the result; later
                        // entries are not checked.
                        if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            return true;
                        }
                        break;
                    }
                }

                return false;
            }
        }
    }

    public static boolean handleUrlAction(final String url) {
        if (ZmStringUtils.isEmptyOrNull(url)) {
            // An empty or null url is still reported as handled, without any preloading.
            return true;
        } else {
            // Marks the conference UI as preloaded before waiting; runWhenConfReady resets the
            // flag if the wait times out.
            VideoBoxApplication.getInstance().setConfUIPreloaded(true);
            Mainboard.getMainboard().notifyUrlAction(url);
            runWhenConfReady(new Runnable() {
                @Override
                public void run() {
                }
            }, 2000L);
            return true;
        }
    }

    public static void preloadConfProcess() {
        runWhenConfReady(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000L);
    }

    // Polls every 20 ms until the conference process is ready or the time budget runs out.
    private static void runWhenConfReady(final Runnable runnable, final long delayMs) {
        if (VideoBoxApplication.getInstance().isConfProcessReady()) {
            runnable.run();
        } else if (delayMs > 0L) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each retry lowers the budget by 20 ms, so 2000 ms allows 100 retries before
                    // giving up.
                    SdkUiHelper.runWhenConfReady(runnable, delayMs - 20L);
                }
            }, 20L);
        } else {
            // Gives up once the budget reaches zero; the runnable is not run in that case.
            VideoBoxApplication.getInstance().setConfUIPreloaded(false);
        }

    }

    public static void setNotificationHandle(InMeetingNotificationHandle handle) {
        notificationHandle = handle;
    }

    public static InMeetingNotificationHandle getNotificationHandle() {
        return notificationHandle;
    }

    static {
        TAG = SdkUiHelper.class.getSimpleName();
        // The Handler binds to the thread that first loads this class, so delayed retries run on
        // that thread's looper.
        handler = new Handler();
    }
}
