/*
 * Holds one patient's community medication list together with two flags and the organization info
 * that goes with it. It is filled either from XML through parse or from a Parcel, and it is
 * written back out with writeToParcel. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them: a two-element boolean array, then the typed medication list,
 * then the organization parcelable.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Patient specific community medication details and organizational information.
 */
public class CommunityMedication implements IParcelable {
    /**
     * The list object is never replaced. Setters and constructors copy items into it, so
     * getMedications hands out this same live list.
     */
    private final List<Medication> medications = new ArrayList<>();
    private boolean possiblyFiltered;
    private OrganizationInfo orgInfo;
    /**
     * Boolean used to determine if the user is admitted and allowed to perform medication refill requests.
     */
    private boolean admittedForMedRefill;

    public CommunityMedication(){}

    /**
     * Copies the items of the given list rather than keeping a reference to it.
     * admittedForMedRefill is left false here.
     */
    public CommunityMedication(List<Medication> medications, boolean possiblyFiltered, OrganizationInfo orgInfo) {
        //Add all of the filtered medications
        this.medications.clear();
        this.medications.addAll(medications);
        this.possiblyFiltered = possiblyFiltered;
        this.orgInfo = orgInfo;
    }

    // Constructor to de-parcelize the serialized object
    public CommunityMedication(Parcel in) {
        // The array length must be 2 to match what writeToParcel wrote. Index 0 is
        // possiblyFiltered and index 1 is admittedForMedRefill.
        boolean[] boolArr = new boolean[2];
        in.readBooleanArray(boolArr);
        possiblyFiltered = boolArr[0];
        admittedForMedRefill = boolArr[1];
        // Appends to the field's initially empty list, which is why the list can stay final.
        in.readTypedList(this.medications, Medication.CREATOR);
        orgInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<CommunityMedication> CREATOR
            = new Parcelable.Creator<CommunityMedication>() {
        @Override
        public CommunityMedication createFromParcel(Parcel in) {
            return new CommunityMedication(in);
        }

        @Override
        public CommunityMedication[] newArray(int size) {
            return new CommunityMedication[size];
        }
    };

    /**
     * Flag that indicates whether or not the medications are possibly filtered.
     * @return True if the medications are possibly filtered, false otherwise.
     */
    public boolean getPossiblyFiltered() {
        return possiblyFiltered;
    }

    public void setPossiblyFiltered(boolean possiblyFiltered) {
        this.possiblyFiltered = possiblyFiltered;
    }

    /**
     * Medications for outpatient pharmacy.
     * @return The medications
     */
    public List<Medication> getMedications() {
        return medications;
    }

    public void setMedications(List<Medication> medications) {
        //Add all of the filtered medications
        this.medications.clear();
        this.medications.addAll(medications);
    }

    public OrganizationInfo getOrgInfo() {
        return orgInfo;
    }

    public void setOrgInfo(OrganizationInfo orgInfo) {
        this.orgInfo = orgInfo;
    }

    /**
     * Boolean used to determine if the user is admitted and allowed to perform medication refill requests.
     */
    public boolean isAdmittedForMedRefill() {
        return admittedForMedRefill;
    }

    public void setAdmittedForMedRefill(boolean admittedForMedRefill) {
        this.admittedForMedRefill = admittedForMedRefill;
    }

    @Override
    public void parse(XmlPullParser parser, String endTagName) throws XmlPullParserException, IOException {
        // Tag names are lowercased before matching, so "PossiblyFiltered" and "possiblyfiltered"
        // both hit the same case. Start tags with any other name are ignored.
        while (XmlParserUtil.shouldContinueParsing(parser, parser.next(), endTagName)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                switch (StringHelper.toLowerCase(XmlParserUtil.getTagName(parser))) {
                    case "possiblyfiltered":
                        // Boolean.parseBoolean is true only for "true" in any case. Text such as
                        // "1" or "yes" gives false.
                        setPossiblyFiltered(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "medications":
                        setMedications(XmlParserUtil.parseList(parser, "Medication", "Medications", Medication.class).getItems());
                        break;
                    case "orginfo":
                        OrganizationInfo orgInfo = new OrganizationInfo();
                        // The nested parse is given "orgInfo" as its end tag so it stops at that
                        // element's close and control returns to this loop.
                        orgInfo.parse(parser, "orgInfo");
                        setOrgInfo(orgInfo);
                        break;
                    case "isadmittedformedrefill":
                        setAdmittedForMedRefill(Boolean.parseBoolean(parser.nextText()));
                        break;
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        boolean[] boolArr = new boolean[2];
        boolArr[0] = possiblyFiltered;
        boolArr[1] = admittedForMedRefill;
        parcel.writeBooleanArray(boolArr);
        parcel.writeTypedList(medications);
        // The write flags are passed through unchanged to the organization info's own
        // writeToParcel.
        parcel.writeParcelable(orgInfo, i);
    }
}
