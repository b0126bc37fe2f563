package us.zoom.androidlib.app;

import androidx.fragment.app.FragmentActivity;

import us.zoom.androidlib.util.EventTaskManager;
import us.zoom.androidlib.util.IUIElement;

/**
 * Base activity of the meeting screens; queued event actions run against it.
 */
public class ZMActivity extends FragmentActivity implements IUIElement {
    private EventTaskManager eventTaskManager;

    public EventTaskManager getEventTaskManager() {
        // Made on first use and then shared by every caller for the life of the activity.
        if (eventTaskManager == null) {
            eventTaskManager = new EventTaskManager(this);
        }
        return eventTaskManager;
    }
}
