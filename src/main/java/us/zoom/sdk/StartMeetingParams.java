package us.zoom.sdk;

/**
 * The meeting to start: a meeting number or a vanity id, at most one of them; neither starts an
 * instant meeting.
 */
public abstract class StartMeetingParams {
    /**
     * Kept as the strings given; nothing here checks their format.
     */
    public String meetingNo;
    public String vanityID;
}
