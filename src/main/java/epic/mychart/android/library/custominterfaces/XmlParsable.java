package epic.mychart.android.library.custominterfaces;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An object read from a web service's XML reply.
 */
public interface XmlParsable {
    /**
     * Reads the object's fields; the parser is on the element's start tag and is left on its end
     * tag (endTag).
     */
    void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException;
}
