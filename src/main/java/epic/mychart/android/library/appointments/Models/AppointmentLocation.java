/*
 * Holds where a visit takes place: its name, address, time-zone id and beacon identifiers. These
 * six text fields are filled either from XML by parse or from a Parcel, and are written back to a
 * Parcel so the object can pass between Android components. Only the time zone and beacon values
 * have getters here.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Where a visit takes place, with its time zone and the beacon that marks it.
 */
public class AppointmentLocation implements IParcelable {
    private String name;
    private String address;
    /**
     * The time-zone id text as sent in the timezone element. It is not checked here.
     */
    private String timeZoneId;
    private String beaconUuid;
    private String beaconMajor;
    private String beaconMinor;

    public AppointmentLocation() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one order without
     * the other shifts every value.
     */
    protected AppointmentLocation(Parcel in) {
        name = in.readString();
        address = in.readString();
        timeZoneId = in.readString();
        beaconUuid = in.readString();
        beaconMajor = in.readString();
        beaconMinor = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Reads events until XmlParserUtil.isInTag reports that the closing endTag has been
        // reached. Tag names are lower-cased, so Name and NAME both match. Unknown tags are
        // skipped, and each value is trimmed.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("name")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("address")) {
                    address = parser.nextText().trim();
                } else if (tag.equals("timezone")) {
                    timeZoneId = parser.nextText().trim();
                } else if (tag.equals("beaconuuid")) {
                    beaconUuid = parser.nextText().trim();
                } else if (tag.equals("beaconmajor")) {
                    beaconMajor = parser.nextText().trim();
                } else if (tag.equals("beaconminor")) {
                    beaconMinor = parser.nextText().trim();
                }
            }
            event = parser.next();
        }
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    /** The iBeacon of the place, watched for arrival by Bluetooth; null when it has none. */
    public String getBeaconUuid() {
        return beaconUuid;
    }

    public String getBeaconMajor() {
        return beaconMajor;
    }

    public String getBeaconMinor() {
        return beaconMinor;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(timeZoneId);
        dest.writeString(beaconUuid);
        dest.writeString(beaconMajor);
        dest.writeString(beaconMinor);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, hence 0.
        return 0;
    }

    /**
     * Android needs this static CREATOR to rebuild the object from a Parcel, as getParcelableExtra
     * does.
     */
    public static final Creator<AppointmentLocation> CREATOR = new Creator<AppointmentLocation>() {
        @Override
        public AppointmentLocation createFromParcel(Parcel in) {
            return new AppointmentLocation(in);
        }

        @Override
        public AppointmentLocation[] newArray(int size) {
            return new AppointmentLocation[size];
        }
    };
}
