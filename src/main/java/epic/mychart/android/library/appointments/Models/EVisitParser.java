/*
 * Turns the reason-for-visit element inside a visit's XML into an EVisit by building a small JSON
 * object and letting Gson map it onto the EVisit class.
 */
package epic.mychart.android.library.appointments.Models;

import com.brivitra.patientengagement.todo.models.EVisit;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the e-visit a visit came from out of the visit's XML.
 */
public final class EVisitParser {
    /**
     * Private, so the class holds only the static parse.
     */
    private EVisitParser() {
    }

    public static EVisit parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // The fields are gathered as JSON for Gson to map, so each key must match how Gson names
        // the EVisit field it fills.
        JsonObject fields = new JsonObject();
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            // Only reasonforvisit, in any letter case, is read. Without it, Gson receives an empty
            // object and EVisit keeps its default values.
            if (event == XmlPullParser.START_TAG && "reasonforvisit".equalsIgnoreCase(parser.getName())) {
                fields.addProperty("ReasonForVisit", parser.nextText().trim());
            }
            event = parser.next();
        }
        return new Gson().fromJson(fields, EVisit.class);
    }
}
