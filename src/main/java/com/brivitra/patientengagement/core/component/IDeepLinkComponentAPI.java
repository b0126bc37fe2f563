package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.IPEPerson;

import java.util.HashMap;

/**
 * Deep links (epichttp://path?args) into the library's screens.
 */
public interface IDeepLinkComponentAPI extends IComponentAPI {
    /**
     * queryArgs become the query string that follows the path.
     */
    String constructEpicHttpDeepLinkUrl(String path, HashMap<String, String> queryArgs);

    Intent makeIntentForActivity(String deepLink, Context context);

    void launchActivity(Context context, IPEPerson person, String dataContext, String urlParams);

    /** The deep link the app was started with, if any. */
    String getEpicMyChartUrl();

    /**
     * Call once the link has been handled, so getEpicMyChartUrl stops returning it.
     */
    void clearEpicMyChartUrl();
}
