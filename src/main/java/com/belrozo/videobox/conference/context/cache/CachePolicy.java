package com.belrozo.videobox.conference.context.cache;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls flush() every interval milliseconds on the main thread between start() and stop().
 */
public abstract class CachePolicy {
    protected boolean started;
    protected int interval = 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (started) {
                flush();
                handler.postDelayed(this, interval);
            }
        }
    };

    public void start() {
        if (!started) {
            started = true;
            handler.postDelayed(tick, interval);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }

    protected abstract void flush();
}
