package epic.mychart.android.library.medications;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * The web medications list's manager of its portal page.
 */
public class MedicationsWebViewFragmentManager extends MyChartWebViewFragmentManager {
}
