/*
 * Holds one linked organization's refresh status, its id and two names, read by parse from an XML
 * element. parse walks the element's children until endTag, matches tag names without regard to
 * case, and trims each value before storing it.
 */
package epic.mychart.android.library.community;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;

/**
 * How the refresh of one linked organization's data went: 1 done, -1 failed, 0 still loading.
 */
public class CommunityOrgStatus implements Serializable, XmlParsable {
    private int status;
    private String orgId;
    private String providerName;
    private String displayName;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Moves past the current event first; the loop then runs for as long as
        // XmlParserUtil.isInTag accepts the event for endTag.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Lower-casing lets a tag written as OrgId or ORGID match "orgid".
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("status")) {
                    // Text such as " 1 " becomes 1 after trimming; text that is not a number
                    // throws NumberFormatException out of parse.
                    status = Integer.parseInt(parser.nextText().trim());
                } else if (tag.equals("orgid")) {
                    orgId = parser.nextText().trim();
                } else if (tag.equals("providername")) {
                    providerName = parser.nextText().trim();
                } else if (tag.equals("displayname")) {
                    displayName = parser.nextText().trim();
                }
            }
            // Other start tags store no value. After nextText, the parser sits on the matched
            // tag's end tag, so this step moves to what follows it.
            event = parser.next();
        }
    }

    public int getStatus() {
        return status;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
