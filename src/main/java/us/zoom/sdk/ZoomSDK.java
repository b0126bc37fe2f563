/*
 * Keeps one process-wide SDK object, created lazily under the class lock. initialize sets up the
 * application layer, stores the domain and marks the object ready. The meeting service is built
 * once, on first request, around this same object.
 */
package us.zoom.sdk;

import android.content.Context;

import com.belrozo.videobox.VideoBoxApplication;
import com.belrozo.videobox.ptapp.PTApp;

/**
 * Entry point of the SDK: initialize it once with the app's context and the meeting domain, then
 * use its meeting service.
 */
public class ZoomSDK {
    private static ZoomSDK instance;
    private boolean initialized;
    private String domain;
    private MeetingService meetingService;

    public static synchronized ZoomSDK getInstance() {
        if (instance == null) {
            instance = new ZoomSDK();
        }
        return instance;
    }

    public void initialize(Context context, String domain) {
        // The application layer is set up before the flag is raised, so isInitialized turns true
        // only after this call has returned.
        VideoBoxApplication.initialize(context);
        this.domain = domain;
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isLoggedIn() {
        // Short-circuits, so PTApp is never asked about sign-in before initialize has run.
        return initialized && PTApp.getInstance().isWebSignedOn();
    }

    public String getDomain() {
        return domain;
    }

    public synchronized MeetingService getMeetingService() {
        if (meetingService == null) {
            meetingService = new MeetingServiceImpl(this);
        }
        return meetingService;
    }
}
