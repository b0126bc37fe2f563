/*
 * Holds a questionnaire's id, name and completion flag, read from server XML by parse and carried
 * between screens as a Parcel; only the name is exposed here.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A questionnaire the patient is asked to fill in before a visit.
 */
public class Questionnaire implements IParcelable {
    private String id;
    private String name;
    private boolean completed;

    public Questionnaire() {
    }

    /**
     * Reads id, name and then one flag byte, the same order writeToParcel uses.
     */
    protected Questionnaire(Parcel in) {
        id = in.readString();
        name = in.readString();
        completed = in.readByte() != 0;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Steps through events until XmlParserUtil says the end tag is reached; tags are
        // lowercased so the case in the XML does not matter, and unknown elements are skipped.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("id")) {
                    id = parser.nextText().trim();
                } else if (tag.equals("name")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("iscompleted")) {
                    // A missing iscompleted element leaves completed false, and any text other
                    // than true, in any case, also gives false.
                    completed = Boolean.parseBoolean(parser.nextText().trim());
                }
            }
            event = parser.next();
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte) (completed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Questionnaire> CREATOR = new Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(Parcel in) {
            return new Questionnaire(in);
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };
}
