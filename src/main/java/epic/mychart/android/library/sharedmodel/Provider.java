/*
 * Models a care provider built from server XML, from the full constructor, or from a Parcel. parse
 * reads only id, name, photo, specialty, department name, the PCP flag and a nested department,
 * which it hands to Department's own parse. The remaining fields are set only by the constructor
 * or a Parcel. getDepartmentName prefers the nested department's name over the plain
 * departmentName string.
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
 * A care provider: name, photo, specialty and department, from the server or from a component.
 */
public class Provider implements IParcelable {
    private String id;
    private String name;
    private String photoUrl;
    private String specialty;
    private String departmentName;
    private String address;
    private String distance;
    private boolean pcp;
    private boolean inNetwork;
    private boolean myPcp;
    private boolean availableMR;
    private String networkId;
    private boolean showMyPriority;
    private String orgId;
    /**
     * Set only by the constructors and carried through the Parcel; parse never changes it.
     */
    private boolean fromAppointment;
    private Department department;

    public Provider() {
    }

    public Provider(boolean fromAppointment) {
        this.fromAppointment = fromAppointment;
    }

    public Provider(String name, String photoUrl, String address, String distance, String specialty, boolean pcp,
                    boolean inNetwork, boolean myPcp, boolean availableMR, String networkId, boolean showMyPriority,
                    String id, String orgId, boolean fromAppointment) {
        this.name = name;
        this.photoUrl = photoUrl;
        this.address = address;
        this.distance = distance;
        this.specialty = specialty;
        this.pcp = pcp;
        this.inNetwork = inNetwork;
        this.myPcp = myPcp;
        this.availableMR = availableMR;
        this.networkId = networkId;
        this.showMyPriority = showMyPriority;
        this.id = id;
        this.orgId = orgId;
        this.fromAppointment = fromAppointment;
    }

    /**
     * Must mirror writeToParcel field for field: seven strings, four flag bytes, networkId, a
     * flag, orgId, a flag, and then the department.
     */
    protected Provider(Parcel in) {
        id = in.readString();
        name = in.readString();
        photoUrl = in.readString();
        specialty = in.readString();
        departmentName = in.readString();
        address = in.readString();
        distance = in.readString();
        pcp = in.readByte() != 0;
        inNetwork = in.readByte() != 0;
        myPcp = in.readByte() != 0;
        availableMR = in.readByte() != 0;
        networkId = in.readString();
        showMyPriority = in.readByte() != 0;
        orgId = in.readString();
        fromAppointment = in.readByte() != 0;
        // Uses Department's class loader so the nested object can be rebuilt; a null department
        // written by writeParcelable reads back as null.
        department = in.readParcelable(Department.class.getClassLoader());
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Loops until XmlParserUtil reports the end tag, matching lowercased names, so the case
        // used in the XML does not matter.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                // A repeated element replaces the value taken from an earlier one.
                if (tag.equals("id")) {
                    id = parser.nextText().trim();
                } else if (tag.equals("name")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("photourl")) {
                    photoUrl = parser.nextText().trim();
                } else if (tag.equals("specialty")) {
                    specialty = parser.nextText().trim();
                } else if (tag.equals("departmentname")) {
                    departmentName = parser.nextText().trim();
                } else if (tag.equals("ispcp")) {
                    // Any text other than true, in any case, gives false, and that includes empty
                    // text.
                    pcp = Boolean.parseBoolean(parser.nextText().trim());
                } else if (tag.equals("department")) {
                    // A new Department replaces any earlier one. It is given the current element's
                    // name as its end tag, so Department's parse reads that element's contents.
                    department = new Department();
                    department.parse(parser, parser.getName());
                }
            }
            event = parser.next();
        }
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getAddress() {
        return address;
    }

    public String getDistance() {
        return distance;
    }

    public String getSpecialty() {
        return specialty;
    }

    public boolean isPcp() {
        return pcp;
    }

    public Department getDepartment() {
        return department;
    }

    /** The department's name, or the name the server sent beside the provider. */
    public String getDepartmentName() {
        // If the department is named Cardiology, the result is Cardiology. A department with an
        // empty name, or no department, falls back to departmentName, which may itself be null.
        return department != null && !StringHelper.isNullOrEmpty(department.getName()) ? department.getName() : departmentName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(photoUrl);
        dest.writeString(specialty);
        dest.writeString(departmentName);
        dest.writeString(address);
        dest.writeString(distance);
        dest.writeByte((byte) (pcp ? 1 : 0));
        dest.writeByte((byte) (inNetwork ? 1 : 0));
        dest.writeByte((byte) (myPcp ? 1 : 0));
        dest.writeByte((byte) (availableMR ? 1 : 0));
        dest.writeString(networkId);
        dest.writeByte((byte) (showMyPriority ? 1 : 0));
        dest.writeString(orgId);
        dest.writeByte((byte) (fromAppointment ? 1 : 0));
        // Written last to match the read order; the flags are passed on to the department's own
        // writeToParcel.
        dest.writeParcelable(department, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Provider> CREATOR = new Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
