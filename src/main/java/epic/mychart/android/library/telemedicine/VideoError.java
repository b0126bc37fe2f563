package epic.mychart.android.library.telemedicine;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Why a video visit could not start.
 */
public class VideoError implements XmlParsable {
    public enum VideoErrorID {
        PatientAlreadyConnected,
        Other
    }

    /**
     * Null when the reply has no ErrorID element.
     */
    private VideoErrorID errorId;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG && "ErrorID".equalsIgnoreCase(parser.getName())) {
                String id = parser.nextText().trim();
                // Only PatientAlreadyConnected, in any case, is told apart. Every other id, empty
                // included, becomes Other.
                errorId = VideoErrorID.PatientAlreadyConnected.name().equalsIgnoreCase(id) ? VideoErrorID.PatientAlreadyConnected : VideoErrorID.Other;
            }
            event = parser.next();
        }
    }

    public VideoErrorID getErrorId() {
        return errorId;
    }
}
