/*
 * Collects the per-organization status items of a community refresh reply. parse hands the parser
 * to XmlParserUtil.parseList, which reads each CommunityOrgStatus element up to endTag, and
 * appends the results to a list that getOrgStatuses returns.
 */
package epic.mychart.android.library.community;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's report on the refresh of the linked organizations' data.
 */
public class CommunityUpdateResponse implements Serializable, XmlParsable {
    private final ArrayList<CommunityOrgStatus> orgStatuses = new ArrayList<>();

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Items are appended, so a second parse on the same object adds to the statuses already
        // read rather than replacing them.
        orgStatuses.addAll(XmlParserUtil.parseList(parser, "CommunityOrgStatus", endTag, CommunityOrgStatus.class).getItems());
    }

    public List<CommunityOrgStatus> getOrgStatuses() {
        // This returns the field itself, so a caller's changes to the list show in this object.
        return orgStatuses;
    }
}
