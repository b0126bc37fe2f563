package us.zoom.sdk;

/**
 * Invites a room system (H.323/SIP) into the current meeting.
 */
public interface InviteRoomSystemHelper {
}
