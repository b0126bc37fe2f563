/*
 * Keeps listeners in a list guarded by the instance lock. The list ignores nulls and duplicates
 * (by equals) and hands out a copy for callers to loop over.
 */
package us.zoom.androidlib.data;

import java.util.ArrayList;
import java.util.List;

import us.zoom.androidlib.util.IListener;

/**
 * Listeners in the order they were added, each held once.
 */
public class ListenerList {
    private final List<IListener> listeners = new ArrayList<>();

    public synchronized void add(IListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void remove(IListener listener) {
        listeners.remove(listener);
    }

    /**
     * The array is a snapshot, so listeners added or removed during a loop over it do not change
     * it.
     */
    public synchronized IListener[] getAll() {
        return listeners.toArray(new IListener[0]);
    }
}
