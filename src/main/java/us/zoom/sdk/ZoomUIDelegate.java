package us.zoom.sdk;

import android.app.Activity;

/**
 * Lets the host app replace the SDK's default UI steps.
 */
public interface ZoomUIDelegate {
    /** Called instead of moving the meeting task to the back once the mini window shows. */
    void afterMeetingMinimized(Activity activity);
}
