package epic.mychart.android.library.billing;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AppSession;

/**
 * How billing works on the server signed in to.
 */
public final class BillingUtils {

    /** What a payment is for. */
    public enum PaymentContext {
        /**
         * Intents carry the ordinal, so reordering these constants changes what stored values
         * mean.
         */
        VISIT_PAYMENT,
        ACCOUNT_PAYMENT
    }

    private BillingUtils() {
    }

    /** Billing is by patient on a server with the home page; else by user. */
    public static boolean usesPatientContext() {
        return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.HomePage);
    }
}
