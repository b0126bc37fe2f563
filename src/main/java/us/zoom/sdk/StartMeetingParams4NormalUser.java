package us.zoom.sdk;

/**
 * Start parameters of a signed-in user.
 */
public class StartMeetingParams4NormalUser extends StartMeetingParams {
}
