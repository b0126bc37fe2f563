package epic.mychart.android.library.api.timer;

/**
 * The idle timer that locks the session after a period without user activity.
 */
public final class WPAPIIdleTimer {

    private WPAPIIdleTimer() {
    }

    /**
     * Implemented by the host app to hear of idle time-outs.
     */
    public interface IWPOnIdleTimeoutListener {
        /** The session timed out for lack of activity. */
        void onIdleTimeout();

        /** The time-out has been handled (the user was signed out). */
        void onIdleTimeoutComplete();
    }
}
