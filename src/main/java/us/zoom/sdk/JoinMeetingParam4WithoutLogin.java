package us.zoom.sdk;

/**
 * Join parameters with an access token for meetings that require sign-in.
 */
public class JoinMeetingParam4WithoutLogin extends JoinMeetingParams {
    /**
     * Sent along with the inherited join fields.
     */
    public String zoomAccessToken;
}
