package com.brivitra.patientengagement.core.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;

import java.util.List;

public class WebUtil {

    private WebUtil() {
    }

    public static void launchBrowser(Context context, String url) {
        // A null context or a blank URL is ignored without any error.
        if (context == null || StringUtils.isNullOrWhiteSpace(url)) {
            return;
        }
        // If no app on the device can open the URL, the failure is only logged and the caller is
        // not told.
        try {
            context.startActivity(IntentUtil.getBrowserIntent(url));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the URL's host is not one of the allowed hosts, so another application (the
     * browser) should open it rather than the app's own web view.
     */
    public static boolean applicationShouldHandleUrlWithAllowedHosts(String url, List<String> allowedHosts) {
        String host = getHostFromUrl(url);
        // A URL with no host (a relative or unparsable one) or a missing list goes to another app,
        // so nothing unknown opens in the web view.
        if (host == null || allowedHosts == null) {
            return true;
        }
        for (String allowedHost : allowedHosts) {
            // Hosts compare without case but must match exactly, so a subdomain of an allowed host
            // is not allowed.
            if (host.equalsIgnoreCase(allowedHost)) {
                return false;
            }
        }
        return true;
    }

    public static String getHostFromUrl(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }
}
