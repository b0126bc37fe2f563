/*
 * Reads a surgical case's procedures element into a list of SurgicalProcedure objects. It gives
 * access to that list and to the name of the first procedure.
 */
package epic.mychart.android.library.appointments.Models;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A surgical case of an admission: its procedures.
 */
public class SurgicalCase implements XmlParsable {
    /**
     * Starts empty, so getProcedures and getProcedureName still work when no procedures element
     * arrived.
     */
    private List<SurgicalProcedure> procedures = new ArrayList<>();

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG && "procedures".equalsIgnoreCase(parser.getName())) {
                // XmlParserUtil.parseList reads each Procedure element up to the closing tag named
                // by the current procedures tag. Its result replaces the list, so a second
                // procedures element would overwrite the first.
                procedures = XmlParserUtil.parseList(parser, "Procedure", parser.getName(), SurgicalProcedure.class).getItems();
            }
            event = parser.next();
        }
    }

    public List<SurgicalProcedure> getProcedures() {
        return procedures;
    }

    /** The case's first procedure names the case. */
    public String getProcedureName() {
        // Returns null when the case has no procedures.
        return procedures.isEmpty() ? null : procedures.get(0).getName();
    }
}
