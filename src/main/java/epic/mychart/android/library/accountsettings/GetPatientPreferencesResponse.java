/*
 * Parses a patient-preferences XML response into a name-to-value map and a list of contact
 * strings. It reads with a pull parser until the given end tag, and callers get the live
 * collections.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The patient's notification preferences (each kind of notification and how it is sent) and the
 * contacts they are sent to.
 */
public class GetPatientPreferencesResponse implements XmlParsable {
    /**
     * A LinkedHashMap keeps the preferences in the order they were read.
     */
    private final LinkedHashMap<String, String> preferences = new LinkedHashMap<>();
    private final ArrayList<String> contacts = new ArrayList<>();

    public LinkedHashMap<String, String> getPreferences() {
        return preferences;
    }

    public ArrayList<String> getContacts() {
        return contacts;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Parsing starts at the event after the current one.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lower-cased, so the case used for Preferences or Contacts in the
                // XML does not matter. Other tags are stepped past.
                String tag = StringHelper.toLowerCase(XmlParserUtil.getTagName(parser));
                if (tag.equals("preferences")) {
                    XmlParserUtil.readKeyValueArray("Preferences", "Name", "Value", parser, preferences);
                } else if (tag.equals("contacts")) {
                    XmlParserUtil.parseStringList(parser, event, contacts, "Contacts");
                }
            }
            // Advancing on every pass is what lets isInTag eventually see the end tag and stop the
            // loop.
            event = parser.next();
        }
    }
}
