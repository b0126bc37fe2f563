package epic.mychart.android.library.utilities;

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
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return builder.build();
    }
}
