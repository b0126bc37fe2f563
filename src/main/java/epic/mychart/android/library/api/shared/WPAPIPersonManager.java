package epic.mychart.android.library.api.shared;

import android.content.Context;

import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The people the signed-in user can act for, and which of them is current.
 */
public final class WPAPIPersonManager {

    private WPAPIPersonManager() {
    }

    /** The current person, or null when nobody is signed in or no person is chosen. */
    public static IWPPerson getCurrentPerson() {
        return AppSession.getCurrentPerson();
    }

    public static List<IWPPerson> getPersonList() {
        // A new list on each call, so changes made to it do not reach the session's list.
        return new ArrayList<IWPPerson>(AppSession.getPatientAccessList());
    }

    /**
     * Makes the person current, as a person switch from within the library would.
     */
    public static void setCurrentPerson(Context context, IWPPerson person) {
        // People not created by the library (not PatientAccess) are ignored without any error.
        if (person instanceof PatientAccess) {
            DeepLinkManager.activatePerson(context, (PatientAccess) person);
        }
    }
}
