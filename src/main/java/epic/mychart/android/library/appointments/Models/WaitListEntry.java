/*
 * Holds a wait-list entry's id, visit CSN, offer id and offer time. They are filled from XML by
 * parse and carried between components through a Parcel. hasOffer and getOfferDateTime let callers
 * show an offered slot.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Date;

/**
 * A wait-list entry: the patient asked for an earlier slot of a visit.
 */
public class WaitListEntry implements IParcelable {
    private String id;
    private String csn;
    private String offerId;
    /**
     * Null when no offer time arrived.
     */
    private Date offerDateTime;

    public WaitListEntry() {
    }

    protected WaitListEntry(Parcel in) {
        id = in.readString();
        csn = in.readString();
        offerId = in.readString();
        // A missing date is written as -1. Any value that is not above zero reads back as null.
        long offerMillis = in.readLong();
        offerDateTime = offerMillis > 0 ? new Date(offerMillis) : null;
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
                } else if (tag.equals("offerdatetime")) {
                    // The text is parsed as ISO 8601 through DateUtil.
                    offerDateTime = DateUtil.parse(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                }
            }
            event = parser.next();
        }
    }

    public String getId() {
        return id;
    }

    /** The visit the patient waits to move. */
    public String getCsn() {
        return csn;
    }

    /** An earlier time is offered now. */
    public boolean hasOffer() {
        // An offer exists when offerId is neither null nor empty. The offer time is not checked,
        // so hasOffer can be true while getOfferDateTime returns null.
        return !StringHelper.isNullOrEmpty(offerId);
    }

    /** The offered time; null without an offer. */
    public Date getOfferDateTime() {
        return offerDateTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(csn);
        dest.writeString(offerId);
        // -1 stands for a missing date so that the Parcel constructor can tell it apart from a
        // real time.
        dest.writeLong(offerDateTime == null ? -1 : offerDateTime.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild entries from a Parcel.
     */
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
