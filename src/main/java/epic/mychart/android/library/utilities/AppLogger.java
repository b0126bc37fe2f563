/*
 * Writes the library's messages to the Android log under one fixed tag, through a single shared
 * instance.
 */
package epic.mychart.android.library.utilities;

import android.util.Log;

import epic.mychart.android.library.customobjects.HttpResponse;

/**
 * The library's log.
 */
public final class AppLogger {
    private static final String TAG = "MyChartLibrary";
    private static final AppLogger instance = new AppLogger();

    private AppLogger() {
    }

    public static AppLogger getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logError(HttpResponse response, String message) {
        // Adds the status code and URL after the message, and passes the response's exception
        // along as the logged throwable.
        Log.e(TAG, message + ": " + response.getStatusCode() + " " + response.getUrl(), response.getException());
    }
}
