/*
 * Holds one coded identifier for a health issue, filled either from the child elements of an XML
 * element by parse or from a Parcel written by writeToParcel. The code-system text is turned into
 * an int, with -1 marking text that is not a number. isValid accepts the entry only when it is
 * primary, has a non-blank code and has a numeric code system.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HealthIssueCode implements IParcelable {
    private String code;
    /**
     * -1 here means the code-system text could not be read as an integer; zero is the value before
     * any setter runs.
     */
    private int codeSystem;
    private boolean primary;

    public String getCode() {
        return code;
    }

    public int getCodeSystem() {
        return codeSystem;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCodeSystem(String codeSystem) {
        // Integer.valueOf throws NumberFormatException for null as well as for text such as "abc",
        // so both end as -1, while "12" gives 12.
        try {
            this.codeSystem = Integer.valueOf(codeSystem);
        } catch (NumberFormatException e) {
            this.codeSystem = -1;
        }
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean isValid() {
        return primary && !StringUtils.isNullOrWhiteSpace(code) && codeSystem != -1;
    }

    @Override
    public void parse(XmlPullParser parser, String currentTag) throws XmlPullParserException, IOException {
        int evt = parser.next();
        while (XmlParserUtil.isInTag(parser, evt, currentTag)) {
            if (evt == XmlPullParser.START_TAG) {
                // Matching is on the lowercased tag name, so "CodeSystem" and "codesystem" reach
                // the same case; any other tag is skipped.
                switch (StringUtils.usLowerCase(XmlParserUtil.getTagName(parser).toLowerCase(Locale.US))) {
                    case "id":
                        setCode(parser.nextText());
                        break;

                    case "codesystem":
                        setCodeSystem(parser.nextText());
                        break;

                    case "isprimary":
                        try {
                            // Boolean.valueOf yields true only for "true" in any letter case, so
                            // "TRUE" gives true and "yes" or "1" give false.
                            setPrimary(Boolean.valueOf(parser.nextText()));
                        } catch (Exception ignored) {
                            setPrimary(false);
                        }
                        break;
                }
            }
            evt = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeInt(codeSystem);
        // The flag travels as a one-element boolean array after the string and the int; the Parcel
        // constructor must read all three back in this same order and form.
        dest.writeBooleanArray(new boolean[]{primary});
    }

    public static final Parcelable.Creator<HealthIssueCode> CREATOR = new Parcelable.Creator<HealthIssueCode>() {
        @Override
        public HealthIssueCode createFromParcel(Parcel in) {
            return new HealthIssueCode(in);
        }

        @Override
        public HealthIssueCode[] newArray(int size) {
            return new HealthIssueCode[size];
        }
    };

    public HealthIssueCode(Parcel in) {
        code = in.readString();
        codeSystem = in.readInt();
        boolean[] a = new boolean[1];
        in.readBooleanArray(a);
        primary = a[0];
    }

    public HealthIssueCode() {
    }
}
