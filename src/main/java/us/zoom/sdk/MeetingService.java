package us.zoom.sdk;

import android.content.Context;

/**
 * Starts, joins and controls meetings; get it from ZoomSDK.getMeetingService(). The int results
 * are 0 when the launch was sent, 99 for bad parameters, 100 when the meeting URL could not be
 * built and 101 when the status or sign-in state does not allow the call.
 */
public interface MeetingService {
    void addListener(MeetingServiceListener listener);

    void removeListener(MeetingServiceListener listener);

    /**
     * Check the result. 0 only means the launch was sent, not that the meeting was joined.
     */
    int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options);

    /**
     * Returns the same result codes as the join call.
     */
    int startMeetingWithParams(Context context, StartMeetingParams params, MeetingOptions options);

    /**
     * Can return 101 when the status or sign-in state does not allow the call.
     */
    int startInstantMeeting(Context context, MeetingOptions options);

    MeetingStatus getMeetingStatus();

    void leaveCurrentMeeting(boolean endMeetingIfHost);

    void returnToMeeting(Context context);

    void removeMeetingNotification(Context context);

    void pauseCurrentMeeting();

    void resumeCurrentMeeting();

    boolean tryRetrieveMicrophone();

    /**
     * Add a listener here before dialOutUser, so that it hears status changes from the start.
     */
    void addDialOutListener(DialOutStatusListener listener);

    /**
     * Each listener added should be removed here once it is no longer needed.
     */
    void removeDialOutListener(DialOutStatusListener listener);

    boolean dialOutUser(String phoneNumber, String userName, boolean confApi);

    boolean cancelDialOut(boolean confApi);

    boolean isDialOutInProgress();

    boolean isDialoutSupported();

    String getCurrentRtcMeetingID();

    long getCurrentRtcMeetingNumber();

    String getCurrentMeetingUrl();

    boolean isCurrentMeetingLocked();

    boolean isCurrentMeetingHost();

    boolean isInviteRoomSystemSupported();

    InviteRoomSystemHelper getInviteRoomSystemHelper();

    boolean handZoomWebUrl(String url);

    void configDSCP(int audioDscp, int videoDscp, boolean isOpen);

    /** Called when the conference instance is gone; the status returns to IDLE. */
    void notifyVideoConfInstanceDestroyed();
}
