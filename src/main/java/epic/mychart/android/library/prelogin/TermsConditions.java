/*
 * Holds the text of a single XML element, which parse reads in one nextText call.
 */
package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.custominterfaces.XmlParsable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The organization's terms and conditions (or proxy disclaimer) text.
 */
public class TermsConditions implements XmlParsable {
    private String text;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // nextText expects the parser to be on the start tag and returns the element's text; a
        // child tag inside the element makes it throw XmlPullParserException.
        text = parser.nextText();
    }

    public String getText() {
        return text;
    }
}
