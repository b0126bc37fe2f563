package epic.mychart.android.library.billing;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * The billing pages' manager of their portal page.
 */
public class BillingWebViewFragmentManager extends MyChartWebViewFragmentManager {
}
