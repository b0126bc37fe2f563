package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A wait-list entry: the patient asked for an earlier slot of a visit.
 */
public class WaitListEntry implements IParcelable {
    private String id;
    private String csn;
    private String offerId;

    public WaitListEntry() {
    }

    protected WaitListEntry(Parcel in) {
        id = in.readString();
        csn = in.readString();
        offerId = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("id")) {
                    id = parser.nextText().trim();
                } else if (tag.equals("csn")) {
                    csn = parser.nextText().trim();
                } else if (tag.equals("offerid")) {
                    offerId = parser.nextText().trim();
                }
            }
            event = parser.next();
        }
    }

    public String getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(csn);
        dest.writeString(offerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WaitListEntry> CREATOR = new Creator<WaitListEntry>() {
        @Override
        public WaitListEntry createFromParcel(Parcel in) {
            return new WaitListEntry(in);
        }

        @Override
        public WaitListEntry[] newArray(int size) {
            return new WaitListEntry[size];
        }
    };
}
