package epic.mychart.android.library.telemedicine.vidyo;

/**
 * The events of the video engine, sent to the video visit screen's handler as message codes.
 */
public enum VidyoHandlerMessageType {
    LOGIN_SUCCESSFUL,
    LINKENDPOINT_SUCCESSFUL,
    VIDYO_LOST_CONNECTION,
    VIDYO_ERROR,
    VIDYO_KICKED_OUT,
    SHOW_WAITINGROOM,
    CALL_STARTED,
    CALL_ENDED,
    MUTE_VIDEO,
    UNMUTE_VIDEO,
    MUTE_AUDIO,
    UNMUTE_AUDIO,
    SERVER_MUTED_VIDEO,
    SERVER_MUTED_AUDIO,
    SHOW_VIDEO,
    LOGOUT,
    SWITCH_CAMERA,
    MSG_BOX;

    /** The message code. */
    public int getValue() {
        // Codes start at 1: LOGIN_SUCCESSFUL is 1 and MSG_BOX is 18. Reordering or inserting
        // constants changes the codes.
        return ordinal() + 1;
    }

    public static VidyoHandlerMessageType fromValue(int value) {
        // A code outside 1 to the number of constants, 0 included, gives null.
        return value >= 1 && value <= values().length ? values()[value - 1] : null;
    }
}
