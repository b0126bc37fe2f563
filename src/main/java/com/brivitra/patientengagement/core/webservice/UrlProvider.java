package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The base URLs of the web services, as the library sets them after sign-in.
 */
public class UrlProvider {
    private static final UrlProvider _instance = new UrlProvider();
    /**
     * Holds one URL per type. A type that was never set gives null.
     */
    private final Map<UrlType, String> _urls = new EnumMap<>(UrlType.class);

    private UrlProvider() {
    }

    public static UrlProvider getInstance() {
        return _instance;
    }

    /**
     * Reads and writes are synchronized, so a URL set on one thread is seen by web services
     * running on background threads.
     */
    public synchronized void setUrl(UrlType type, String url) {
        _urls.put(type, url);
    }

    public synchronized String getUrlString(UrlType type) {
        return _urls.get(type);
    }
}
