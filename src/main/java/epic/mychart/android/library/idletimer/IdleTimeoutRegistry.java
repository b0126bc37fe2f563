package epic.mychart.android.library.idletimer;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

/**
 * The listener the running idle timer tells when the period runs out: the last one registered,
 * that of the screen shown.
 */
public final class IdleTimeoutRegistry {
    /**
     * Only one listener is held; registering another replaces it.
     */
    private static WPAPIIdleTimer.IWPOnIdleTimeoutListener registered;

    private IdleTimeoutRegistry() {
    }

    public static void register(WPAPIIdleTimer.IWPOnIdleTimeoutListener listener) {
        // Every registration also schedules the idle timer again.
        registered = listener;
        IdleTimer.schedule();
    }

    static WPAPIIdleTimer.IWPOnIdleTimeoutListener getRegistered() {
        return registered;
    }
}
