package epic.mychart.android.library.billing;

import android.content.Intent;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

/**
 * A payment (extra PaymentContext, the ordinal of BillingUtils.PaymentContext), for the visit in
 * the extra SelectedAppt when it pays a copay; shown by the portal's payment page.
 */
public class BillPaymentActivity extends FeatureWebViewActivity {
    @Override
    protected void readLaunchExtras(Intent intent) {
        // The extras are rewritten before super reads them, so the mode and query parameters must
        // be in place when super is called.
        ArrayList<Parameter> parameters = new ArrayList<>();
        Appointment appointment = intent.getParcelableExtra("SelectedAppt");
        // The CSN is sent only for a visit payment. A missing PaymentContext reads as -1, which
        // matches no ordinal.
        if (appointment != null && intent.getIntExtra("PaymentContext", -1) == BillingUtils.PaymentContext.VISIT_PAYMENT.ordinal()) {
            parameters.add(new Parameter("csn", appointment.getCsn()));
        }
        intent.putExtra(EXTRA_MODE, "billing");
        // An empty list is still put when there is no visit.
        intent.putParcelableArrayListExtra("queryparameters", parameters);
        super.readLaunchExtras(intent);
    }
}
