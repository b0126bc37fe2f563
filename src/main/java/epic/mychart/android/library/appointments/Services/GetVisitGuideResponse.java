/*
 * Parses the visit-guide reply, keeping the trimmed text of its Url element, matched ignoring
 * case.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Where the visit guide document of an admission can be fetched.
 */
public class GetVisitGuideResponse implements XmlParsable {
    /**
     * Null when no Url element appears; if there are several, the last one wins.
     */
    private String pdfUrl;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            // Only start tags are checked, so text and end events just advance the loop.
            if (event == XmlPullParser.START_TAG && "Url".equalsIgnoreCase(parser.getName())) {
                pdfUrl = parser.nextText().trim();
            }
            event = parser.next();
        }
    }

    public String getPdfUrl() {
        return pdfUrl;
    }
}
