/*
 * Holds one medication name parsed from the server's XML and passes it between screens as a
 * Parcelable. parse reads events until XmlParserUtil reports the end tag and keeps the text of a
 * name element. Only the name is parsed and parcelled.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A medication of an organization's list, read from the server's XML.
 */
public class Medication implements IParcelable {
    /**
     * Null until parse meets a name element, and stays null if none appears.
     */
    private String name;

    public Medication() {
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // parser.next() advances before each check, so the event the parser starts on is never
        // inspected itself.
        while (XmlParserUtil.shouldContinueParsing(parser, parser.next(), endTag)) {
            // The tag match ignores case, so Name or NAME also count. A later name element
            // overwrites an earlier one.
            if (parser.getEventType() == XmlPullParser.START_TAG && "name".equals(StringHelper.toLowerCase(XmlParserUtil.getTagName(parser)))) {
                name = parser.nextText();
            }
        }
    }

    private Medication(Parcel in) {
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field written; the Parcel constructor reads it back from the same position.
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {
        public Medication createFromParcel(Parcel in) {
            return new Medication(in);
        }

        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };
}
