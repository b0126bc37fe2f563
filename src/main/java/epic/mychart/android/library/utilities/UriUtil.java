package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * Builds the URIs the library hands to other apps.
 */
public final class UriUtil {

    private UriUtil() {
    }

    /** The URI with the parameters added to its query; the URI itself when there are none. */
    public static Uri fromUri(Uri uri, Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // Parameters are encoded and added after any already there; a repeated name is added
            // again, not replaced.
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return builder.build();
    }

    /**
     * An intent that starts the app on the visit's details (an epichttp link the app resolves
     * after sign-in); the organization is added when given.
     */
    public static Intent createAppointmentIntent(Context context, String csn, String orgId) {
        Uri.Builder link = Uri.parse("epichttp://visitdetails").buildUpon().appendQueryParameter("csn", csn);
        if (!StringHelper.isNullOrEmpty(orgId)) {
            link.appendQueryParameter("h2g_org_id", orgId);
        }
        // The app's own launch intent, so its entry screen receives the link.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            // Without a launch activity, a plain VIEW intent with no component is used.
            intent = new Intent(Intent.ACTION_VIEW);
        }
        // setData replaces any data the launch intent had.
        return intent.setData(link.build());
    }
}
