/*
 * Holds one health issue from the server's reply, with its noted date and its list of codes, and
 * carries it in a Parcel. parse sets the name and date, and appends the codes parsed from the
 * Codes element. The parcel stores the name, then the date as epoch milliseconds with 0 for none,
 * then the code list. The Parcel constructor reads them back in that same order.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A health issue (problem) of the patient, with the date it was noted and its codes.
 */
public class HealthIssue extends HealthSummaryItem {
    private String name;
    private Date dateNoted;
    /**
     * The list is final and filled in place by parse and by the parcel constructor. getCodes hands
     * out this same list, so a caller's changes show here.
     */
    private final List<HealthIssueCode> codes = new ArrayList<>();

    public HealthIssue() {
    }

    @Override
    public String getName() {
        return name;
    }

    public Date getDateNoted() {
        return dateNoted;
    }

    public List<HealthIssueCode> getCodes() {
        return codes;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                switch (StringHelper.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "name":
                        name = parser.nextText();
                        break;
                    case "datenoted":
                        // This may stay null. HealthIssuesFragment then gives no detail line.
                        dateNoted = DateUtil.parseDateTime(parser.nextText());
                        break;
                    case "codes":
                        // Each Code element inside Codes becomes a HealthIssueCode, and it is
                        // appended to the list rather than replacing it.
                        codes.addAll(XmlParserUtil.parseList(parser, "Code", "Codes", HealthIssueCode.class).getItems());
                        break;
                }
            }
            event = parser.next();
        }
    }

    private HealthIssue(Parcel in) {
        name = in.readString();
        long noted = in.readLong();
        // Reverses writeToParcel's encoding, turning 0 back into a null date.
        dateNoted = noted == 0 ? null : new Date(noted);
        // Reads into the final list, which is still empty for a newly built object.
        in.readTypedList(codes, HealthIssueCode.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(dateNoted == null ? 0 : dateNoted.getTime());
        dest.writeTypedList(codes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HealthIssue> CREATOR = new Parcelable.Creator<HealthIssue>() {
        public HealthIssue createFromParcel(Parcel in) {
            return new HealthIssue(in);
        }

        public HealthIssue[] newArray(int size) {
            return new HealthIssue[size];
        }
    };
}
