package epic.mychart.android.library.telemedicine;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The server's answer to starting a video visit: the session to join, or why it cannot be joined.
 */
public class InitVideoResponse implements XmlParsable {
    /**
     * The numbers are the server's codes. getEnum matches on them, not on declaration order, so
     * each value must keep its number.
     */
    public enum TelemedicineCannotJoinReason {
        UNDEFINED(0),
        OUTSIDE_WINDOW(1),
        CONFERENCE_FULL(2),
        ECHECK_IN_INCOMPLETE(3),
        HAS_DENY_JOINING_VISIT_SECURITY_POINT(4),
        RULE_PREVENTING_JOINING_VIDEO_VISIT(5);

        private final int value;

        TelemedicineCannotJoinReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Unknown values give UNDEFINED. */
        public static TelemedicineCannotJoinReason getEnum(int value) {
            for (TelemedicineCannotJoinReason reason : values()) {
                if (reason.value == value) {
                    return reason;
                }
            }
            // UNDEFINED is also the field's default when the reply has no CannotJoinReason.
            return UNDEFINED;
        }
    }

    private boolean successful;
    private String sessionId;
    private String joinUrl;
    private TelemedicineCannotJoinReason cannotJoinReason = TelemedicineCannotJoinReason.UNDEFINED;
    private VideoError error;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("Success".equalsIgnoreCase(tag)) {
                    // Tag names match in any case. If a tag repeats, the last value wins.
                    successful = Boolean.parseBoolean(parser.nextText().trim());
                } else if ("SessionID".equalsIgnoreCase(tag)) {
                    sessionId = parser.nextText().trim();
                } else if ("JoinUrl".equalsIgnoreCase(tag)) {
                    joinUrl = parser.nextText().trim();
                } else if ("CannotJoinReason".equalsIgnoreCase(tag)) {
                    // An empty or non-numeric value makes Integer.parseInt throw
                    // NumberFormatException out of parse.
                    cannotJoinReason = TelemedicineCannotJoinReason.getEnum(Integer.parseInt(parser.nextText().trim()));
                } else if ("Error".equalsIgnoreCase(tag)) {
                    error = new VideoError();
                    // The Error element is handed to VideoError, which reads its children up to
                    // the closing tag named by tag. This loop then continues after it.
                    error.parse(parser, tag);
                }
            }
            event = parser.next();
        }
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public TelemedicineCannotJoinReason getCannotJoinReason() {
        return cannotJoinReason;
    }

    public VideoError getError() {
        return error;
    }
}
