/*
 * Each field is public and mutable. Booleans start false, ints 0 and strings null, so no flag is
 * set until the caller sets it before passing the options to a start or join.
 */
package us.zoom.sdk;

/**
 * Options of the meeting screen, sent with a start or join.
 */
public class MeetingOptions {
    public boolean no_driving_mode;
    public boolean no_invite;
    public boolean no_meeting_end_message;
    public boolean no_meeting_error_message;
    public boolean no_titlebar;
    public boolean no_bottom_toolbar;
    public boolean no_dial_in_via_phone;
    public boolean no_dial_out_to_phone;
    public boolean no_disconnect_audio;
    public boolean no_share;
    public boolean no_video;
    public boolean no_webinar_register_dialog;
    public boolean no_chat_msg_toast;
    public boolean no_unmute_confirm_dialog;
    public int meeting_views_options;
    public int invite_options;
    public String participant_id;
    public String custom_meeting_id;
}
