/*
 * Parses the reply to an offer response into its status, the offer's new status and an optional
 * appointment. Each comes from its own element, matched by name ignoring case.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The server's answer to accepting or declining a wait-list offer.
 */
public class RespondToOfferResponse implements XmlParsable {
    public enum OfferResponseStatus {
        Success,
        Failure
    }

    /**
     * Starts as Failure, so a reply with no Status element reads as failed.
     */
    private OfferResponseStatus status = OfferResponseStatus.Failure;
    private Offer.OfferStatus offerStatus;
    private Appointment appointment;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("Status".equalsIgnoreCase(tag)) {
                    // Element names match ignoring case, but valueOf needs the exact constant
                    // name, such as Success. Any other text, even success in lower case, makes
                    // valueOf throw IllegalArgumentException out of parse.
                    status = OfferResponseStatus.valueOf(parser.nextText().trim());
                } else if ("OfferStatus".equalsIgnoreCase(tag)) {
                    offerStatus = Offer.OfferStatus.valueOf(parser.nextText().trim());
                } else if ("Appointment".equalsIgnoreCase(tag)) {
                    // The Appointment parses its own subtree, using this tag as its end tag.
                    // offerStatus and appointment stay null when their elements are absent.
                    appointment = new Appointment();
                    appointment.parse(parser, tag);
                }
            }
            event = parser.next();
        }
    }

    public OfferResponseStatus getStatus() {
        return status;
    }

    public Offer.OfferStatus getOfferStatus() {
        return offerStatus;
    }

    public Appointment getAppointment() {
        return appointment;
    }
}
