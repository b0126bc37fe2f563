/*
 * Gives the host app link strings for some features and hands any such link to DeepLinkManager,
 * either to check a person's access or to get an intent that opens it. The builders only fill a
 * parameter map under a fixed feature name; nothing opens until makeIntentForActivity is called.
 */
package epic.mychart.android.library.api.shared;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.DeepLinkManager;

import java.util.HashMap;

/**
 * Opens the library's features by their epichttp:// links.
 */
public final class WPAPIActivity {

    private WPAPIActivity() {
    }

    public static WPAccessResult accessResultForActivity(String activity, IWPPerson person) {
        return DeepLinkManager.checkDeepLinkAccess(activity, person);
    }

    /** The intent that opens the linked feature, or null when the person has no access to it. */
    public static Intent makeIntentForActivity(String activity, Context context) {
        return DeepLinkManager.getIntentForUrl(activity, context);
    }

    public static String MessageDetails(String messageId) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("messageid", messageId);
        return DeepLinkManager.buildEpicHttpUrl("messagedetail", parameters);
    }

    public static String ECheckIn(String csn, boolean isCsnEncrypted) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("csn", csn);
        // The flag is stored as the string "true" or "false" through Boolean.toString.
        parameters.put("isCsnEncrypted", Boolean.toString(isCsnEncrypted));
        return DeepLinkManager.buildEpicHttpUrl("echeckin", parameters);
    }

    public static String AppointmentAVS(String csn) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("csn", csn);
        return DeepLinkManager.buildEpicHttpUrl("visitsummary", parameters);
    }
}
