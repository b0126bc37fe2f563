package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AppSession;

/**
 * Checks a tapped notification against the session.
 */
public final class PushNotificationValidator {

    private PushNotificationValidator() {
    }

    /** The notification is for the organization signed in to. */
    public static boolean isDeepLinkValid() {
        WebServer server = AppSession.getWebServer();
        String orgId = PushNotificationManager.getInstance().getOrganizationId();
        // Case-insensitive. A missing server or notification organization gives false.
        return server != null && orgId != null && orgId.equalsIgnoreCase(server.getOrgId());
    }

    /** The notification is about the patient currently shown. */
    public static boolean isForCurrentPatient() {
        PatientAccess patient = AppSession.getCurrentPatient();
        String wprId = PushNotificationManager.getInstance().getWprId();
        // Case-insensitive. No current patient or no wprid gives false.
        return patient != null && wprId != null && wprId.equalsIgnoreCase(patient.getAccountId());
    }
}
