package epic.mychart.android.library.idletimer;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.utilities.BinaryUtil;

/**
 * Locks the signed-in session after a period without user activity. It runs from the end of a
 * login until logout; each user action ({@link #reset()}) starts the period again. While the app
 * is in the background it is paused, and it expires if the period ran out meanwhile.
 */
public final class IdleTimer {
    /**
     * Any value of 0 or below passed to configure falls back to this.
     */
    private static final int DEFAULT_TIMEOUT_MINUTES = 15;

    private static Handler handler;
    private static long timeoutMillis = DEFAULT_TIMEOUT_MINUTES * 60_000L;
    private static long deadline;
    private static boolean running;
    private static WPAPIIdleTimer.IWPOnIdleTimeoutListener listener;
    /**
     * One Runnable instance, so removeCallbacks finds the one that was posted; a new lambda per
     * post could not be removed.
     */
    private static final Runnable timeout = IdleTimer::onTimeout;

    private IdleTimer() {
    }

    public static void initialize(Application application) {
        // Until this runs, schedule, stop and pause post or remove nothing, but reset still sets
        // the deadline.
        handler = new Handler(Looper.getMainLooper());
    }

    /** Sets the period, in minutes, as the login reply gives it; 0 keeps the default. */
    public static void configure(int idleTimeoutMinutes) {
        // The long factor keeps this from int overflow; for example, 20 gives 1,200,000 ms.
        timeoutMillis = (idleTimeoutMinutes > 0 ? idleTimeoutMinutes : DEFAULT_TIMEOUT_MINUTES) * 60_000L;
    }

    /** Starts the period again, and starts the timer when it is stopped; only while signed in. */
    public static void reset() {
        if (!BinaryUtil.isLoggedIn()) {
            return;
        }
        running = true;
        // elapsedRealtime keeps counting in deep sleep, so time spent asleep counts toward the
        // period.
        deadline = SystemClock.elapsedRealtime() + timeoutMillis;
        schedule();
    }

    public static void start() {
        reset();
    }

    public static void stop() {
        running = false;
        if (handler != null) {
            handler.removeCallbacks(timeout);
        }
    }

    /** Stops the countdown callbacks while no screen is shown; the deadline stays. */
    public static void pause() {
        // running stays true, so isExpired can turn true while paused, and setListener then fires
        // at once.
        if (handler != null) {
            handler.removeCallbacks(timeout);
        }
    }

    public static boolean isExpired() {
        // A stopped timer never counts as expired.
        return running && SystemClock.elapsedRealtime() >= deadline;
    }

    /**
     * The shown screen's listener: told at once when the period already ran out, else the
     * countdown goes on for it.
     */
    public static void setListener(WPAPIIdleTimer.IWPOnIdleTimeoutListener newListener) {
        listener = newListener;
        if (isExpired()) {
            onTimeout();
        }
    }

    static void schedule() {
        if (handler != null && running) {
            handler.removeCallbacks(timeout);
            // Handler posts run on the uptime clock, which stops in deep sleep, so the remaining
            // elapsed time is added to uptime. A callback can therefore come late, never early; a
            // deadline already past posts at once.
            handler.postAtTime(timeout, SystemClock.uptimeMillis() + Math.max(0, deadline - SystemClock.elapsedRealtime()));
        }
    }

    private static void onTimeout() {
        // A callback ahead of the deadline waits out the rest instead of firing.
        if (!isExpired()) {
            schedule();
            return;
        }
        // Stopping first makes isExpired false, so a listener set during the callbacks is not told
        // again.
        stop();
        // A registered listener takes precedence over the screen's listener.
        WPAPIIdleTimer.IWPOnIdleTimeoutListener target = IdleTimeoutRegistry.getRegistered();
        if (target == null) {
            target = listener;
        }
        if (target != null) {
            target.onIdleTimeout();
            target.onIdleTimeoutComplete();
        }
    }
}
