/*
 * Reads a department from an XML element and carries it between components as a Parcel. parse
 * walks the child tags up to endTag and fills fields by lowercased tag name. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order, and CREATOR
 * rebuilds instances through that constructor.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import java.util.TimeZone;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A clinic department: name, address display settings, location and time zone.
 */
public class Department implements IParcelable {
    /**
     * A field whose tag is missing keeps its Java default: null for strings, 0, false or 0.0.
     */
    private String id;
    private String name;
    private int displayOrder;
    private boolean hideAddress;
    private boolean hidePanel;
    private boolean hidden;
    private String timeZoneId;
    private double latitude;
    private double longitude;

    public Department() {
    }

    protected Department(Parcel in) {
        id = in.readString();
        name = in.readString();
        displayOrder = in.readInt();
        hideAddress = in.readByte() != 0;
        hidePanel = in.readByte() != 0;
        hidden = in.readByte() != 0;
        timeZoneId = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are compared against lowercase literals, and a tag not listed here is
                // skipped.
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("id")) {
                    id = parser.nextText().trim();
                } else if (tag.equals("name")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("displayorder")) {
                    // A blank or non-integer value throws NumberFormatException out of parse.
                    displayOrder = Integer.parseInt(parser.nextText().trim());
                } else if (tag.equals("hideaddress")) {
                    // parseBoolean gives true only for "true" in any letter case; anything else,
                    // such as "yes" or "1", gives false.
                    hideAddress = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("hidepanel")) {
                    hidePanel = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("ishidden")) {
                    hidden = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("timezone")) {
                    timeZoneId = parser.nextText().trim();
                } else if (tag.equals("latitude")) {
                    // A non-numeric coordinate throws NumberFormatException, just as displayorder
                    // does.
                    latitude = Double.parseDouble(parser.nextText().trim());
                } else if (tag.equals("longitude")) {
                    longitude = Double.parseDouble(parser.nextText().trim());
                }
            }
            // Each pass moves one event forward; after nextText the parser sits on the child's end
            // tag, so this step moves past it.
            event = parser.next();
        }
    }

    public String getName() {
        return name;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public boolean shouldHideAddress() {
        return hideAddress;
    }

    public boolean shouldHidePanel() {
        return hidePanel;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The department's time zone, or null when the server sent none. */
    public TimeZone getTimeZone() {
        // An id that TimeZone does not know yields GMT rather than null, so "Nowhere/City" gives
        // GMT; only a null or empty id gives null.
        return StringHelper.isNullOrEmpty(timeZoneId) ? null : TimeZone.getTimeZone(timeZoneId);
    }

    public LatLng getLatLng() {
        // Without latitude and longitude tags this is (0.0, 0.0), not an absent location.
        return new LatLng(latitude, longitude);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads; each boolean goes as one byte, 1
        // for true, and is read back as != 0.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(displayOrder);
        dest.writeByte((byte) (hideAddress ? 1 : 0));
        dest.writeByte((byte) (hidePanel ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeString(timeZoneId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        // The contents hold no file descriptors, so the result is 0.
        return 0;
    }

    public static final Creator<Department> CREATOR = new Creator<Department>() {
        @Override
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        @Override
        public Department[] newArray(int size) {
            return new Department[size];
        }
    };
}
