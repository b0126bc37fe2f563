/*
 * Builds the intents that open the portal's web scheduling page. Every factory passes the same
 * "scheduling" mode to the inherited makeIntent and differs only in the query parameters it adds.
 * The reschedule and ticket factories also add the organization parameter through org.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * Scheduling on the portal's web pages: a new visit, a rescheduled one, or one a health
 * advisory, a ticket or the care team asks for.
 */
public class WebSchedulingActivity extends FeatureWebViewActivity {
    /**
     * Every factory passes this mode, so all of them open the same page and are told apart only by
     * their parameters.
     */
    private static final String MODE = "scheduling";

    /**
     * A null organization still yields an "h2g_org_id" parameter, with a null value.
     */
    private static Parameter org(OrganizationInfo organization) {
        return new Parameter("h2g_org_id", organization == null ? null : organization.getOrganizationId());
    }

    /** Reschedules the visit; the portal page returns the new visit's eCSN. */
    public static Intent createIntent(Context context, String csn, OrganizationInfo organization) {
        return makeIntent(context, WebSchedulingActivity.class, MODE, new Parameter("rescheduleCsn", csn), org(organization));
    }

    public static Intent makeHealthAdvisorySchedulingIntent(Context context, String adviceId, String topicId, boolean fromFlowsheet) {
        // The "flowsheet" parameter gets "1" when fromFlowsheet is true and a null value when it
        // is false.
        return makeIntent(context, WebSchedulingActivity.class, MODE, new Parameter("adviceId", adviceId),
                new Parameter("topicId", topicId), new Parameter("flowsheet", fromFlowsheet ? "1" : null));
    }

    public static Intent makeTicketSchedulingIntent(Context context, String ticketId, String departmentId, String providerId, OrganizationInfo organization) {
        // The ticket, department, provider and organization are all passed through as given, with
        // no checks.
        return makeIntent(context, WebSchedulingActivity.class, MODE, new Parameter("ticket", ticketId),
                new Parameter("departmentId", departmentId), new Parameter("providerId", providerId), org(organization));
    }

    public static Intent makeCareTeamSchedulingIntent(Context context, IAppointmentComponentAPI.IAppointmentProvider provider) {
        // The provider must not be null, because its id is read directly to fill "providerId".
        return makeIntent(context, WebSchedulingActivity.class, MODE, new Parameter("providerId", provider.getId()));
    }
}
