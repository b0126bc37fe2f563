package us.zoom.androidlib.util;

/**
 * A named piece of UI work queued on an EventTaskManager.
 */
public abstract class EventAction {
    private final String name;

    public EventAction(String name) {
        this.name = name;
    }

    /**
     * Gets the UI element of the manager the action was pushed on.
     */
    public abstract void run(IUIElement element);

    @Override
    public String toString() {
        // The name given at construction is the action's text form.
        return name;
    }
}
