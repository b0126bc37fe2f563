/*
 * Holds the text of the push details reply that PushDetailsService requests; parse stores it in
 * message.
 */
package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.custominterfaces.XmlParsable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The server's answer about this device's push registration: its registration id.
 */
public class PushDetails implements XmlParsable {
    private String message;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Only the element's text is kept; the parser must be on the element's start tag when
        // parse is called.
        message = parser.nextText();
    }

    public String getMessage() {
        return message;
    }
}
