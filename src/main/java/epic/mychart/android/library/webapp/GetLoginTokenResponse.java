/*
 * Reads the portal's login token reply from an XML pull parser into fields that the getters then
 * expose. parse walks the events up to endTag and matches each start tag by its lowercased name,
 * so tag case does not matter. It hands the allowed hosts list and the organization block to their
 * own parsers.
 */
package epic.mychart.android.library.webapp;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The portal's answer to a login token request: the signed-in URL of the page, the hosts the
 * page may use, and how to open it.
 */
public class GetLoginTokenResponse implements XmlParsable {
    private String url;
    /**
     * Filled by appending and never cleared, so parsing twice into one object keeps the hosts of
     * both replies.
     */
    private final List<String> allowedHosts = new ArrayList<>();
    private boolean ssoPost;
    private String uriEncodedSsoPostData;
    private OrganizationInfo organizationInfo;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        // Tags not listed below are skipped. An absent element leaves url, the post data and
        // organizationInfo null, and ssoPost false.
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("url")) {
                    url = parser.nextText().trim();
                } else if (tag.equals("allowedhosts")) {
                    XmlParserUtil.parseStringList(parser, event, allowedHosts, parser.getName());
                } else if (tag.equals("ssopost")) {
                    // parseBoolean accepts "true" in any case; any other text, such as "1" or
                    // "yes", gives false.
                    ssoPost = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("ssopostdata")) {
                    // Unlike the other values this one is not trimmed, so the post data keeps any
                    // surrounding whitespace.
                    uriEncodedSsoPostData = parser.nextText();
                } else if (tag.equals("organizationinfo")) {
                    organizationInfo = new OrganizationInfo();
                    organizationInfo.parse(parser, parser.getName());
                }
            }
            event = parser.next();
        }
    }

    public String getUrl() {
        return url;
    }

    public List<String> getAllowedHosts() {
        return allowedHosts;
    }

    public boolean isSsoPost() {
        return ssoPost;
    }

    public String getUriEncodedSsoPostData() {
        return uriEncodedSsoPostData;
    }

    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }
}
