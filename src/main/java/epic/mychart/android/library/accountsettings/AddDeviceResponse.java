/*
 * Reads the reply to a device registration from XML, one element at a time until endTag. Only the
 * status and the new device id are kept.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The server's answer to registering this device for passcode or biometric login.
 */
public class AddDeviceResponse implements XmlParsable {

    public enum Status {
        ADD_DEVICE_SUCCEEDED,
        ADD_DEVICE_FAILED
    }

    /**
     * Starts as failed, so a reply with no status element counts as a failure.
     */
    private Status status = Status.ADD_DEVICE_FAILED;
    private String deviceId;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased, so Status and DeviceId match in any case, and other
                // tags are skipped.
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("status")) {
                    // Matching is case-insensitive after trimming, so " success " succeeds and any
                    // other text, such as "OK", fails.
                    status = "Success".equalsIgnoreCase(parser.nextText().trim()) ? Status.ADD_DEVICE_SUCCEEDED : Status.ADD_DEVICE_FAILED;
                } else if (tag.equals("deviceid")) {
                    deviceId = parser.nextText().trim();
                }
            }
            event = parser.next();
        }
    }

    public Status getStatus() {
        return status;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
