/*
 * Holds which organization a record belongs to. It can be filled from server XML by parse, from a
 * component's organization object, or from a Parcel. The checks build on each other: shouldDisplay
 * needs everything isAvailable needs plus a non-empty name, so only an external organization with
 * both an id and a name is shown. Parcel writing and reading share one fixed field order.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The organization a record comes from: the home organization, or another one the user linked.
 */
public class OrganizationInfo implements IParcelable {
    private String orgId;
    private String name;
    private String logoUrl;
    private boolean external;
    /**
     * Starts as true on every path except the Parcel constructor, which restores whatever value
     * was written; only the setter and the Parcel code touch it here.
     */
    private boolean managedByEpic = true;

    public OrganizationInfo() {
    }

    public OrganizationInfo(boolean external) {
        this.external = external;
    }

    public OrganizationInfo(String orgId, String name, boolean external) {
        this.orgId = orgId;
        this.name = name;
        this.external = external;
    }

    /** A component's organization; its data comes from another organization when linked. */
    public OrganizationInfo(IOrganizationInfo organization) {
        // Only a PEOrganizationInfo is copied. Any other implementation, or null, leaves id and
        // name null and external false, so isAvailable returns false.
        if (organization instanceof PEOrganizationInfo) {
            PEOrganizationInfo info = (PEOrganizationInfo) organization;
            orgId = info.getOrganizationID();
            name = info.getOrganizationName();
            external = info.isExternal();
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, three strings and then two flag bytes;
     * reordering either side shifts every later value.
     */
    protected OrganizationInfo(Parcel in) {
        orgId = in.readString();
        name = in.readString();
        logoUrl = in.readString();
        external = in.readByte() != 0;
        managedByEpic = in.readByte() != 0;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Reads events until XmlParserUtil reports the end tag. Unknown elements are stepped over,
        // and a field with no element keeps its earlier value.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                // The tag is lowercased first, so either spelling matches in any case:
                // OrganizationID and orgId both set orgId.
                if (tag.equals("orgid") || tag.equals("organizationid")) {
                    orgId = parser.nextText().trim();
                } else if (tag.equals("name") || tag.equals("organizationname")) {
                    name = parser.nextText().trim();
                } else if (tag.equals("logourl")) {
                    logoUrl = parser.nextText().trim();
                } else if (tag.equals("isexternal")) {
                    // Boolean.parseBoolean ignores case and returns false for anything but true,
                    // so a blank value reads as not external.
                    external = Boolean.parseBoolean(parser.nextText().trim());
                }
            }
            event = parser.next();
        }
    }

    public String getOrganizationId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setOrganizationName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setIsManagedByEpic(boolean managedByEpic) {
        this.managedByEpic = managedByEpic;
    }

    /** The record comes from another organization, which is known. */
    public boolean isAvailable() {
        // For example, external true with an empty orgId gives false, while external true with an
        // orgId gives true whatever the name is.
        return external && !StringHelper.isNullOrEmpty(orgId);
    }

    /** The other organization is shown by name on the record's screens. */
    public boolean shouldDisplay() {
        return isAvailable() && !StringHelper.isNullOrEmpty(name);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orgId);
        dest.writeString(name);
        dest.writeString(logoUrl);
        dest.writeByte((byte) (external ? 1 : 0));
        dest.writeByte((byte) (managedByEpic ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };
}
