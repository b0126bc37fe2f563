package com.belrozo.videobox.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's handler on the main thread; listeners are called through it.
 */
public class SdkMainHandler extends Handler {
    private static SdkMainHandler instance;

    private SdkMainHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized SdkMainHandler getInstance() {
        if (instance == null) {
            instance = new SdkMainHandler();
        }
        return instance;
    }
}
