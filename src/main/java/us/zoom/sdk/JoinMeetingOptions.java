/*
 * Meeting options plus a no-audio flag and a webinar token, used when joining.
 */
package us.zoom.sdk;

public class JoinMeetingOptions extends MeetingOptions {
    public boolean no_audio;
    public String webinar_token;
}
