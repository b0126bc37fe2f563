package us.zoom.sdk;

/**
 * The host app's handling of the in-meeting notification.
 */
public interface InMeetingNotificationHandle {
}
