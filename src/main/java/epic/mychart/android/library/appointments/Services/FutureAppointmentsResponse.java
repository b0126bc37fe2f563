/*
 * Holds the parsed future-appointments reply. parse walks the events up to the closing tag and
 * fills three lists from the Appointments, WaitListEntries and OrgInfoList elements, and the
 * getters hand those lists out. A reply missing any of these elements leaves that list empty,
 * never null.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The upcoming visits of the patient, with the wait-list entries and the organizations they come from.
 */
public class FutureAppointmentsResponse implements XmlParsable {
    /**
     * The lists start empty and parse only appends to them, so a repeated element, or a second
     * call to parse, adds to what is already there.
     */
    private final List<Appointment> appointments = new ArrayList<>();
    private final List<WaitListEntry> waitListEntries = new ArrayList<>();
    private final List<OrganizationInfo> organizations = new ArrayList<>();

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        // Loops until isInTag sees the closing endTag. Element names are compared ignoring case,
        // and any other element is stepped over.
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("Appointments".equalsIgnoreCase(tag)) {
                    appointments.addAll(XmlParserUtil.parseList(parser, "Appointment", tag, Appointment.class).getItems());
                } else if ("WaitListEntries".equalsIgnoreCase(tag)) {
                    waitListEntries.addAll(XmlParserUtil.parseList(parser, "WaitListEntry", tag, WaitListEntry.class).getItems());
                } else if ("OrgInfoList".equalsIgnoreCase(tag)) {
                    organizations.addAll(XmlParserUtil.parseList(parser, "OrganizationInfo", tag, OrganizationInfo.class).getItems());
                }
            }
            event = parser.next();
        }
    }

    /**
     * Returns the list itself, not a copy, so a change made by one caller is seen by every other
     * holder of this response.
     */
    public List<Appointment> getAppointments() {
        return appointments;
    }

    public List<WaitListEntry> getWaitListEntries() {
        return waitListEntries;
    }

    public List<OrganizationInfo> getOrganizations() {
        return organizations;
    }
}
