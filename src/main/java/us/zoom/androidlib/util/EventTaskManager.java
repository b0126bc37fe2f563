package us.zoom.androidlib.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs event actions against its UI element on the main thread, after the current work.
 */
public class EventTaskManager {
    private final IUIElement element;
    /**
     * Bound to the main looper whatever thread creates the manager.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public EventTaskManager(IUIElement element) {
        this.element = element;
    }

    public void pushLater(final EventAction action) {
        // Always deferred, even when called on the main thread; the action runs after the current
        // message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                action.run(element);
            }
        });
    }
}
