package us.zoom.sdk;

/**
 * The meeting to join: a meeting number or a vanity id, not both.
 */
public class JoinMeetingParams {
    public String meetingNo;
    /**
     * Leave this null when meetingNo is given.
     */
    public String vanityID;
    public String displayName;
    public String password;
    public String webinarToken;
}
