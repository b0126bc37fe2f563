/*
 * Reads a surgical procedure's name out of its XML element and exposes it through getName.
 */
package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A procedure planned in a surgical case.
 */
public class SurgicalProcedure implements XmlParsable {
    private String name;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            // Any name element inside the procedure, in any letter case, sets the name. With
            // several, the last one wins; with none, the name stays null.
            if (event == XmlPullParser.START_TAG && "name".equalsIgnoreCase(parser.getName())) {
                name = parser.nextText().trim();
            }
            event = parser.next();
        }
    }

    public String getName() {
        return name;
    }
}
