/*
 * Opens a portal page in the web view for a mode and its query parameters. These come either from
 * the extras makeIntent sets or from a generic link.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

/**
 * A feature that is a portal page: the page of the feature's mode, opened within the user's web
 * session with the deep link's parameters.
 */
public class FeatureWebViewActivity extends JavaScriptWebViewActivity {
    public static final String EXTRA_MODE = "epic.mychart.android.library.springboard.FeatureWebViewActivity#mode";
    public static final String EXTRA_TITLE = "epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title";

    /** An intent of the web screen showing the portal page of the mode with the parameters. */
    public static Intent makeIntent(Context context, Class<? extends FeatureWebViewActivity> screen, String mode, Parameter... parameters) {
        // Parameters with a null value are dropped before the list goes into the intent.
        ArrayList<Parameter> list = new ArrayList<>();
        for (Parameter parameter : parameters) {
            if (parameter.getValue() != null) {
                list.add(parameter);
            }
        }
        return new Intent(context, screen).putExtra(EXTRA_MODE, mode).putParcelableArrayListExtra("queryparameters", list);
    }

    @Override
    protected void readLaunchExtras(Intent intent) {
        super.readLaunchExtras(intent);
        String mode = intent.getStringExtra(EXTRA_MODE);
        String genericLink = intent.getStringExtra("KEY_GENERIC_LINK");
        if (genericLink != null) {
            mode = DeepLinkManager.extractDeepLinkPath(genericLink, "epichttp://");
        }
        ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
        // The link's query parameters are used only when the intent carries no parameter list; a
        // list from makeIntent wins, even an empty one.
        if (genericLink != null && parameters == null) {
            parameters = new ArrayList<>();
            Uri uri = Uri.parse(genericLink);
            for (String name : uri.getQueryParameterNames()) {
                parameters.add(new Parameter(name, uri.getQueryParameter(name)));
            }
        }
        startSession(mode, parameters, true);
    }
}
