package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

/**
 * Class that provides the User Agent string to be used when making network requests. The User-Agent string is
 * made of a prefix followed by the Android app's version, the user's device model
 * and the user's OS version. The format for the entire string is
 *
 * PREFIX/APP_VERSION model/MODEL OS/OS_VERSION
 */
public class UserAgentProvider {
    private static final String DEFAULT_USER_AGENT = "Acme";
    private final String _appVersion;
    private final String _modelName;
    private final String _osVersion;
    private String _userAgentPrefix;
    private static UserAgentProvider _instance;

    private UserAgentProvider(String appVersion, String modelName, String osVersion) {
        _appVersion = appVersion;
        _modelName = modelName;
        _osVersion = osVersion;
        _userAgentPrefix = DEFAULT_USER_AGENT;
    }

    /**
     * Returns singleton instance for {@link UserAgentProvider}.
     * NOTE: UserAgentProvider relies on the Android Build class to derive the device model
     * and the OS version. These two values can be null. If this occurs, we
     * default to an empty string for each device and OS variable.
     * @return the shared singleton instance.
     */
    public static UserAgentProvider getInstance(){
        // The check is unsynchronized, so two threads calling this at once could each build an
        // instance; the fields come out equal.
        if(_instance == null){
            // Build.MODEL and Build.VERSION.RELEASE fields could be null
            // when an app is being run.
            String modelName = Build.MODEL != null ? Build.MODEL.replaceAll("\\s", "_") : "";
            String osVersion = Build.VERSION.RELEASE !=null ? Build.VERSION.RELEASE.replaceAll("\\s", "_") : "";
            // The app version is fixed here, so only the prefix can change after the first call.
            _instance = new UserAgentProvider("9.8.4", modelName, osVersion);
        }

        return _instance;
    }

    /**
     * Sets the user agent prefix for the app.
     * @param userAgentPrefix The new string to make the prefix.
     */
    public void setUserAgentPrefix(String userAgentPrefix){
        // This changes the shared instance, so every later request uses the new prefix.
        _userAgentPrefix = userAgentPrefix;
    }

    /**
     * Returns the entire user agent string based on all of the fields. This can be used in web requests.
     * @return the user agent string.
     */
    public String getUserAgentString(){
        // With the default prefix, version 9.8.4, model Pixel_7 and OS 14, this gives "Acme/9.8.4
        // model/Pixel_7 OS/14". A null prefix appears as the text "null".
        return _userAgentPrefix + "/" + _appVersion + " model/" + _modelName + " OS/" + _osVersion;
    }
}
