package us.zoom.androidlib.util;

/**
 * Marker for the listeners a ListenerList holds.
 */
public interface IListener {
}
