package us.zoom.sdk;

/**
 * Start parameters for a user who is not signed in: the user id and access token (ZAK) come from
 * the host app's own server. userType is one of -1 to 4.
 */
public class StartMeetingParamsWithoutLogin extends StartMeetingParams {
    /**
     * Not checked here; this class does not reject values outside -1 to 4.
     */
    public int userType;
    public String userId;
    public String zoomAccessToken;
    public String displayName;
}
