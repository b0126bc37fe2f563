package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The extra HTTP headers the app's web views send with portal pages.
 */
class HttpHeaderFieldsManager {
    /**
     * Holds no state; one shared instance.
     */
    private static final HttpHeaderFieldsManager _instance = new HttpHeaderFieldsManager();

    static HttpHeaderFieldsManager getInstance() {
        return _instance;
    }

    /** The app's user agent, so that the portal knows the page is shown in the app. */
    Map<String, String> getAllHttpHeaderFields() {
        // A new map each call, so a caller can add headers without changing what others get.
        Map<String, String> fields = new HashMap<>();
        fields.put("X-Epic-UserAgent", UserAgentProvider.getInstance().getUserAgentString());
        return fields;
    }
}
