package com.brivitra.patientengagement.core.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads the how-to videos the organization offers, by key. A video the user has played or closed
 * (handled) comes back collapsed for the rest of the session.
 */
public class VideoResponseViewModel extends ViewModel {
    private static final String VERSION = "_2021";
    private static final String GET_VIDEO_PATH = "{PatientIndex}/HowToVideos/GetVideoLink";
    private static final String LOG_VIEW_PATH = "{PatientIndex}/HowToVideos/LogVideoView";
    private static final String VIDEO_NAME = "VideoName";

    /**
     * Static, so the handled keys and patients last for the process, across view models; both are
     * keyed by video name.
     */
    private static final Set<String> _handledVideos = Collections.synchronizedSet(new HashSet<String>());
    /** The patient each video was last loaded for, whom its views are logged for. */
    private static final Map<String, PatientContext> _videoContexts = Collections.synchronizedMap(new HashMap<String, PatientContext>());

    /** The video for the key; the value is null when it cannot be had. */
    public LiveData<VideoResponse> loadVideoLink(PatientContext patientContext, final String key) {
        final MutableLiveData<VideoResponse> video = new MutableLiveData<>();
        // Stored before the request, so a view can still be logged if this load fails.
        _videoContexts.put(key, patientContext);
        WebService.forContext(patientContext, VERSION, GET_VIDEO_PATH, VideoResponse.class)
                .addParameter(VIDEO_NAME, key)
                .setCompleteListener(new OnWebServiceCompleteListener<VideoResponse>() {
                    @Override
                    public void onWebServiceComplete(VideoResponse response) {
                        if (response != null) {
                            // The collapsed state is taken from _handledVideos on every load, so
                            // setVideoHandled before a reload makes the video come back collapsed.
                            response.setVideoCollapsed(_handledVideos.contains(key));
                        }
                        video.setValue(response);
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        // An error gives null, the same as a null response; observers cannot tell
                        // them apart.
                        video.setValue(null);
                    }
                })
                .run();
        // The value arrives later, on completion; until then observers see none.
        return video;
    }

    public static void setVideoHandled(String key) {
        _handledVideos.add(key);
    }

    /** Tells the server that the user started the video. */
    public static void logVideoView(String key) {
        PatientContext patientContext = _videoContexts.get(key);
        // A key never loaded logs nothing. Otherwise the patient that last loaded the key is used.
        if (patientContext == null) {
            return;
        }
        WebService.forContext(patientContext, VERSION, LOG_VIEW_PATH, Void.class)
                .addParameter(VIDEO_NAME, key)
                .run();
    }
}
