package us.zoom.sdk;

import us.zoom.androidlib.util.IListener;

/**
 * Listener for meeting status changes, with the two failure codes that came with each change.
 */
public interface MeetingServiceListener extends IListener {
    /** errorCode is the SDK's failure sub code, internalErrorCode the engine's own code. */
    void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode);
}
