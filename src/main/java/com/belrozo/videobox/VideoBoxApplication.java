package com.belrozo.videobox;

import android.content.Context;
import android.content.ContextWrapper;

import com.belrozo.videobox.mainboard.Mainboard;

/**
 * The SDK's application context. The SDK is a library, so it wraps the host app's application
 * context, set by ZoomSDK.initialize; the conference runs in the app's own process.
 */
public class VideoBoxApplication extends ContextWrapper {
    private static VideoBoxApplication instance;
    private boolean confUIPreloaded;

    private VideoBoxApplication(Context base) {
        super(base);
    }

    public static void initialize(Context context) {
        instance = new VideoBoxApplication(context.getApplicationContext());
    }

    /** Null until the SDK is initialized. */
    public static VideoBoxApplication getInstance() {
        return instance;
    }

    public static Context getNonNullInstance() {
        return instance;
    }

    /** This build is the SDK, not the stand-alone meeting app. */
    public boolean isSDKMode() {
        return true;
    }

    /** The main (PT) app runs in this process. */
    public boolean isPTApp() {
        return true;
    }

    /** The conference side is ready once the engine has created the conference app. */
    public boolean isConfProcessReady() {
        Mainboard mainboard = Mainboard.getMainboard();
        return mainboard != null && mainboard.isSDKConfAppCreated();
    }

    public void setConfUIPreloaded(boolean preloaded) {
        confUIPreloaded = preloaded;
    }
}
