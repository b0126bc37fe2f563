/*
 * Holds one allergy parsed from the server's Allergy element and passes it between components as a
 * Parcel. parse reads the name and reaction child elements. The Parcel constructor must read the
 * two strings in the order writeToParcel writes them: name, then reaction.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An allergy of the patient: what to and how the patient reacts.
 */
public class Allergy extends HealthSummaryItem {
    private String name;
    private String reaction;

    public Allergy() {
    }

    @Override
    public String getName() {
        return name;
    }

    public String getReaction() {
        return reaction;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Walks the events after the opening tag until the end tag. Tag names are lowercased, so
        // case differences in the reply don't matter, and other children are ignored.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (StringHelper.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "name":
                        name = parser.nextText();
                        break;
                    case "reaction":
                        reaction = parser.nextText();
                        break;
                }
            }
            event = parser.next();
        }
    }

    private Allergy(Parcel in) {
        name = in.readString();
        reaction = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(reaction);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild allergies from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<Allergy> CREATOR = new Parcelable.Creator<Allergy>() {
        public Allergy createFromParcel(Parcel in) {
            return new Allergy(in);
        }

        public Allergy[] newArray(int size) {
            return new Allergy[size];
        }
    };
}
