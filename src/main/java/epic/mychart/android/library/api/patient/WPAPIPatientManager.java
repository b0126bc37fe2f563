/*
 * Returns AppSession's current patient to the host app as an IWPPatient.
 */
package epic.mychart.android.library.api.patient;

import epic.mychart.android.library.utilities.AppSession;

/**
 * The current patient.
 */
public final class WPAPIPatientManager {

    private WPAPIPatientManager() {
    }

    public static IWPPatient getCurrentPatient() {
        return AppSession.getCurrentPatient();
    }
}
