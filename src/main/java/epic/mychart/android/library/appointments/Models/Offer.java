package epic.mychart.android.library.appointments.Models;

/**
 * A wait-list offer of an earlier slot.
 */
public class Offer {
    public enum OfferStatus {
        Active,
        Accepted,
        Declined,
        Expired
    }
}
