/*
 * Builds the on-demand video visit link through DeepLinkManager and either turns it into an intent
 * or checks whether the current person may open it. Both methods use the same feature name from
 * the constant.
 */
package epic.mychart.android.library.api.appointments;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.StringHelper;

import java.util.HashMap;

/**
 * Appointment workflows for the host app.
 */
public final class WPAPIAppointments {
    private static final String ON_DEMAND_VIDEO_VISIT = "ondemandtelehealth";

    private WPAPIAppointments() {
    }

    /** The on-demand video visit workflow, for the patient's current encounter when csn is set. */
    public static Intent makeOnDemandVideoVisitIntent(Context context, String csn) {
        HashMap<String, String> parameters = new HashMap<>();
        // A null or empty csn leaves the map empty, so no blank csn value is ever added to the
        // link.
        if (!StringHelper.isNullOrEmpty(csn)) {
            parameters.put("csn", csn);
        }
        return DeepLinkManager.getIntentForUrl(DeepLinkManager.buildEpicHttpUrl(ON_DEMAND_VIDEO_VISIT, parameters), context);
    }

    public static WPAccessResult accessResultForOnDemandVideoVisit() {
        // The access check builds the link with no parameters, so its answer depends only on the
        // feature and the current person, never on a csn.
        return DeepLinkManager.checkDeepLinkAccess(DeepLinkManager.buildEpicHttpUrl(ON_DEMAND_VIDEO_VISIT, null), AppSession.getCurrentPerson());
    }
}
