/*
 * Holds one registered device, either parsed from the server's XML or built locally, plus static
 * methods that record the push setting in PreferenceStore. Parsing fills the id, name, app id and
 * push status. The push token and device key come only from the six-argument constructor. Equality
 * and hashing use the device and app ids, which lets a list of devices remove one by value.
 */
package epic.mychart.android.library.accountsettings;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A device of the user's, as the server registers it for passcode, biometric and push.
 */
public class Device implements XmlParsable {
    /**
     * Preference key under which setPnEnabled stores the push flag.
     */
    private static final String KEY_PUSH_ENABLED = "DeviceState_PushEnabled";

    /** Whether the device gets push notifications. */
    public enum PnStatus {
        ON,
        OFF
    }

    private String deviceId;
    private String name;
    private String applicationId;
    private String deviceToken;
    private String deviceKey;
    /**
     * Off unless the constructor or a parsed pushenabled element says otherwise.
     */
    private PnStatus pnStatus = PnStatus.OFF;

    public Device() {
    }

    public Device(String deviceId, String name, String applicationId) {
        this.deviceId = deviceId;
        this.name = name;
        this.applicationId = applicationId;
    }

    /** This device as it is registered: its push token, its key with the server and push status. */
    public Device(String deviceId, String name, String applicationId, String deviceToken, String deviceKey, PnStatus pnStatus) {
        this(deviceId, name, applicationId);
        this.deviceToken = deviceToken;
        this.deviceKey = deviceKey;
        this.pnStatus = pnStatus;
    }

    /** Records whether this device gets push notifications. */
    public static void setPnEnabled(boolean enabled) {
        // Writes only the stored preference and does not change the pnStatus of any Device object.
        PreferenceStore.putBoolean(KEY_PUSH_ENABLED, enabled);
    }

    /**
     * ON stores true and OFF stores false.
     */
    public static void setPnStatus(PnStatus status) {
        setPnEnabled(status == PnStatus.ON);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public PnStatus getPnStatus() {
        return pnStatus;
    }

    /** The same device of the same app. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Device && StringHelper.areEqual(deviceId, ((Device) other).deviceId)
                && StringHelper.areEqual(applicationId, ((Device) other).applicationId);
    }

    @Override
    public int hashCode() {
        // Uses deviceId alone, which stays consistent with equals because two equal devices share
        // a deviceId and so a hash. A null id hashes to 0.
        return deviceId == null ? 0 : deviceId.hashCode();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased, so DeviceId and deviceid both match. Unknown tags are
                // skipped, and values are kept untrimmed.
                switch (StringHelper.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "deviceid":
                        deviceId = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "appid":
                        applicationId = parser.nextText();
                        break;
                    case "pushenabled":
                        // After trimming, parseBoolean is true only for "true" in any case, so
                        // "TRUE" gives ON while "1" or "yes" gives OFF.
                        pnStatus = Boolean.parseBoolean(parser.nextText().trim()) ? PnStatus.ON : PnStatus.OFF;
                        break;
                }
            }
            event = parser.next();
        }
    }
}
