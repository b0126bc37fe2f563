/*
 * Builds the XML body of a login request. Subclasses pick the root tag, and toXml writes the
 * credentials, the website, the device ID and the app ID inside it, followed by any elements that
 * writeExtra adds.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.XmlBuilder;

import java.io.IOException;

/**
 * The body of a login request: the credentials with the app's and the device's identity.
 */
public abstract class AuthRequest {
    /**
     * Root element name, set by each subclass.
     */
    private final String rootTag;
    private final String username;
    private final String secret;
    private final String website;

    AuthRequest(String rootTag, String username, String secret, String website) {
        this.rootTag = rootTag;
        this.username = username;
        this.secret = secret;
        this.website = website;
    }

    /** Elements a kind of request adds after the common ones. */
    void writeExtra(XmlBuilder xml) throws IOException {
    }

    /**
     * Element order is fixed; for a PasswordAuthRequest the root is AuthenticateRequest, and
     * writeExtra's elements land after AppID, before the root closes.
     */
    public String toXml(CustomAsyncTask.Namespace namespace) throws IOException {
        XmlBuilder xml = new XmlBuilder(namespace);
        xml.startDocument();
        xml.startTag(rootTag);
        xml.writeElement("Username", username);
        xml.writeElement("Password", secret);
        xml.writeElement("WebsiteName", website);
        xml.writeElement("DeviceID", DeviceStateUtil.getDeviceId());
        xml.writeElement("AppID", MyChartManager.getAppId());
        writeExtra(xml);
        xml.endTag(rootTag);
        xml.endDocument();
        return xml.toString();
    }
}
