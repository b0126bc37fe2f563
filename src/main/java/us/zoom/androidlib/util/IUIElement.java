package us.zoom.androidlib.util;

/**
 * A screen that queued event actions run against.
 */
public interface IUIElement {
}
