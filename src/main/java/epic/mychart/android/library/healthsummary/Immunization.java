/*
 * Models one immunization with its name, its identifier and the dates it was given, filled from
 * XML by parse or restored from a Parcel written by writeToParcel. getInlineEducationSource wraps
 * the item so that an education lookup uses the identifier when it has text and falls back to the
 * name otherwise.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A node in the immunization list.
 */
public class Immunization extends HealthSummaryItem implements IParcelable {
    private List<Date> dates;
    private String name;
    private String immunizationId;

    public Immunization() {
        // Starts as an empty list rather than null, so writeToParcel can size its array even when
        // no dates were parsed.
        dates = new ArrayList<>(0);
    }

    /**
     * @return A list of all the dates this immunization was taken.
     */
    public List<Date> getDates() {
        return dates;
    }

    public IInlineEducationSource getInlineEducationSource() {
        return new IInlineEducationSource() {
            @Override
            public InlineEducationContextProvider.InlineEducationType getInlineEducationContext() {
                return InlineEducationContextProvider.InlineEducationType.IMMUNIZATIONS;
            }

            @Override
            public String getInlineEducationContextID() {
                // An absent identifier is reported as an empty string rather than null.
                return getImmunizationId() != null ? getImmunizationId() : "";
            }

            @Override
            public String getInlineEducationSearchTerm() {
                // The name is offered as the search term only when the identifier is blank, so the
                // lookup relies on the identifier when it has text and on the name otherwise.
                return StringUtils.isNullOrWhiteSpace(getImmunizationId()) ? getName() : "";
            }

            @Override
            public boolean hasEducationSource() {
                // With neither a name nor an identifier there is nothing to look up, so the
                // education context's availability is not checked.
                if (StringUtils.isNullOrWhiteSpace(getName()) &&
                    StringUtils.isNullOrWhiteSpace(getImmunizationId())) {
                    return false;
                }

                return InlineEducationContextProvider.getInlineEducationContextProviderInstance().isContextAvailable(getInlineEducationContext());
            }
        };
    }

    @Override
    public void parse(XmlPullParser parser, String currentTag) throws XmlPullParserException, IOException {
        int evt = parser.next();
        while (XmlParserUtil.isInTag(parser, evt, currentTag)) {
            if (evt == XmlPullParser.START_TAG) {
                switch (StringUtils.usLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "dates":
                        // Collects every dateTime child of the Dates element, matching the tag
                        // name case-insensitively and parsing each value with DateUtil. The
                        // collected list replaces the stored dates only after the loop ends, and
                        // other children are ignored.
                        List<Date> dates = new ArrayList<>();
                        while (XmlParserUtil.isInTag(parser, evt, "Dates")) {
                            if (evt == XmlPullParser.START_TAG && XmlParserUtil.getTagName(parser).equalsIgnoreCase("dateTime")) {
                                dates.add(DateUtil.parseDateTime(parser.nextText()));
                            }
                            evt = parser.next();
                        }
                        setDates(dates);
                        break;
                    case "immid":
                        setImmunizationId(parser.nextText());
                        break;
                }
            }
            evt = parser.next();
        }
    }

    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setImmunizationId(String id) {
        this.immunizationId = id;
    }

    /**
     * @return The name of this immunization.
     */
    public String getName() {
        return name;
    }

    public String getImmunizationId() {
        return immunizationId;
    }


    public static final Parcelable.Creator<Immunization> CREATOR = new Parcelable.Creator<Immunization>() {
        public Immunization createFromParcel(Parcel p) {
            return new Immunization(p);
        }

        public Immunization[] newArray(int size) {
            return new Immunization[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // A null identifier is written as an empty string, so after a round trip through a Parcel
        // it reads back as "" instead of null.
        dest.writeString(immunizationId == null ? "" : immunizationId);

        // The count is written ahead of the values so the reading constructor can size its array,
        // and dates travel as milliseconds since the epoch.
        dest.writeInt(dates.size());
        long[] dtArray = new long[dates.size()];
        int i = 0;
        for (Date date : dates) {
            dtArray[i] = date.getTime();
            i++;
        }

        dest.writeLongArray(dtArray);
    }

    public Immunization(Parcel in) {
        // Reads the fields in the same order writeToParcel writes them: name, identifier, count,
        // then the date values.
        name = in.readString();
        immunizationId = in.readString();

        int dateSize = in.readInt();
        long[] dtValues = new long[dateSize];
        // readLongArray needs an array of the written length, which is why the count is read first
        // and used to size dtValues.
        in.readLongArray(dtValues);

        dates = new ArrayList<>(dateSize);
        for (long value : dtValues) {
            dates.add(new Date(value));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
