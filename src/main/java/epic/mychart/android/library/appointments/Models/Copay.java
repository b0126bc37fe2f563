/*
 * Holds a visit copay's amount text and its paid and can-pay flags. They are filled from XML by
 * parse and carried between components through a Parcel.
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
 * The copay due for a visit.
 */
public class Copay implements IParcelable {
    /**
     * The amount is kept as the trimmed text the server sends; it is not parsed as a number.
     */
    private String amount;
    private boolean paid;
    private boolean canPay;

    public Copay() {
    }

    /**
     * Reads in writeToParcel's order: the amount, then the paid byte, then the can-pay byte.
     */
    protected Copay(Parcel in) {
        amount = in.readString();
        paid = in.readByte() != 0;
        canPay = in.readByte() != 0;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("amount")) {
                    amount = parser.nextText().trim();
                } else if (tag.equals("ispaid")) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case. "yes",
                    // "1" or an empty value all give false, and a missing element leaves the flag
                    // false.
                    paid = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("canpay")) {
                    canPay = Boolean.parseBoolean(parser.nextText().trim());
                }
            }
            event = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount);
        // Each flag travels as one byte, 1 or 0, and reads back as true for any nonzero byte.
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeByte((byte) (canPay ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Copay> CREATOR = new Creator<Copay>() {
        @Override
        public Copay createFromParcel(Parcel in) {
            return new Copay(in);
        }

        @Override
        public Copay[] newArray(int size) {
            return new Copay[size];
        }
    };
}
