/*
 * Holds one of the patient's linked devices, read from the server's XML and passed between Android
 * components in a Parcel. parse fills the four fields from the child elements of the element that
 * ends at endTag. The Parcel constructor must read the fields in the same order that writeToParcel
 * writes them: id, name, platform, then lastSync. The last sync time is stored as epoch
 * milliseconds, with 0 meaning none, so both the parcel and getLastSyncText can treat it as a
 * plain long.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Date;

/**
 * Another device of the patient's that sends fitness readings to the organization.
 */
public class LinkedDevice implements IParcelable {
    private String id;
    private String name;
    private String platform;
    private long lastSync;

    public LinkedDevice() {
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /**
     * The literal is the receiver, so a null platform (the tag was absent) gives false instead of
     * throwing. The comparison ignores case, so "Android" also counts.
     */
    boolean isAndroidDevice() {
        return "android".equalsIgnoreCase(platform);
    }

    /** When the device last sent readings; empty when it never did. */
    String getLastSyncText() {
        return lastSync == 0 ? "" : DateUtil.formatDate(null, new Date(lastSync), DateUtil.DateFormatType.DATETIME);
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Reads the events after the opening tag until isInTag reports endTag. Child tags not
        // named in the switch are passed over one event at a time.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased before matching, so "LastSync" and "lastsync" reach the
                // same case.
                switch (StringHelper.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "id":
                        id = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "platform":
                        platform = parser.nextText();
                        break;
                    case "lastsync":
                        Date date = DateUtil.parseDateTime(parser.nextText());
                        // A date that fails to parse stores 0, the same value as a device that
                        // never synced, so getLastSyncText shows nothing for it.
                        lastSync = date == null ? 0 : date.getTime();
                        break;
                }
            }
            event = parser.next();
        }
    }

    private LinkedDevice(Parcel in) {
        id = in.readString();
        name = in.readString();
        platform = in.readString();
        lastSync = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(platform);
        dest.writeLong(lastSync);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild devices from a Parcel, through the private Parcel constructor.
     */
    public static final Parcelable.Creator<LinkedDevice> CREATOR = new Parcelable.Creator<LinkedDevice>() {
        public LinkedDevice createFromParcel(Parcel in) {
            return new LinkedDevice(in);
        }

        public LinkedDevice[] newArray(int size) {
            return new LinkedDevice[size];
        }
    };
}
