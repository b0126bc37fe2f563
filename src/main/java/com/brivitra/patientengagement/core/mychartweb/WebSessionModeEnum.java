package com.brivitra.patientengagement.core.mychartweb;

import java.util.Arrays;
import java.util.List;

/**
 * The portal pages the background web session loads: the mode asked of the server, the pages that
 * end a load successfully (by last path segment), and pages passed through on the way. Each mode
 * can cache the direct URL the server gave for it within the current session.
 */
enum WebSessionModeEnum {
    /** Signs the web view in: ends on the portal home page. */
    INIT_MODE("initsession", Arrays.asList("home"), null),
    /** Signs the web session out: ends on the goodbye page. */
    LOGOUT("logout", Arrays.asList("bye.asp", "logout"), null),
    KEEP_ALIVE("keepalive", Arrays.asList("keepalive"), null),
    KEEP_ALIVE_ASP("keepaliveasp", Arrays.asList("keepalive.asp"), null);

    private final String _mode;
    private final List<String> _lastPathSegments;
    private final List<String> _ignorePathSegments;
    /**
     * Each enum constant is shared across the process, so everyone using a mode sees the same
     * cached URL. Its reads and writes are therefore synchronized.
     */
    private String _cachedDirectUrl;

    WebSessionModeEnum(String mode, List<String> lastPathSegments, List<String> ignorePathSegments) {
        _mode = mode;
        _lastPathSegments = lastPathSegments;
        _ignorePathSegments = ignorePathSegments;
    }

    String getMode() {
        return _mode;
    }

    List<String> getLastPathSegments() {
        return _lastPathSegments;
    }

    /**
     * Every mode passes null here, so callers must allow for a null list.
     */
    List<String> getIgnorePathSegments() {
        return _ignorePathSegments;
    }

    synchronized boolean hasCachedDirectUrl() {
        return _cachedDirectUrl != null;
    }

    synchronized String getCachedRedirectURL() {
        return _cachedDirectUrl;
    }

    synchronized void cacheDirectUrl(String url) {
        _cachedDirectUrl = url;
    }

    /**
     * Each mode is cleared under its own lock, one after another, not all at once. Afterwards
     * hasCachedDirectUrl is false for every mode.
     */
    static void clearCachedDirectUrls() {
        for (WebSessionModeEnum mode : values()) {
            mode.cacheDirectUrl(null);
        }
    }
}
