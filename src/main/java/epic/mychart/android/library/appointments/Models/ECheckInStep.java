/*
 * Holds one eCheck-in step's name and completed flag, read from XML by parse and carried between
 * components through a Parcel in a fixed field order.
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
 * One step of a visit eCheck-in.
 */
public class ECheckInStep implements IParcelable {
    private String name;
    private boolean completed;

    public ECheckInStep() {
    }

    protected ECheckInStep(Parcel in) {
        name = in.readString();
        // The flag is read as a byte, with nonzero meaning completed, in the same order
        // writeToParcel writes it.
        completed = in.readByte() != 0;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        // Tags are matched case-insensitively by lower-casing them, and unknown tags are passed
        // over until endTag closes the element.
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("name")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("iscompleted")) {
                    // Only "true" in any letter case gives true. A step with any other text, or
                    // with no iscompleted element, stays not completed.
                    completed = Boolean.parseBoolean(parser.nextText().trim());
                }
            }
            event = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (completed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild steps from a Parcel.
     */
    public static final Creator<ECheckInStep> CREATOR = new Creator<ECheckInStep>() {
        @Override
        public ECheckInStep createFromParcel(Parcel in) {
            return new ECheckInStep(in);
        }

        @Override
        public ECheckInStep[] newArray(int size) {
            return new ECheckInStep[size];
        }
    };
}
