package com.brivitra.patientengagement.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A how-to video the organization offers, by its key (the video name).
 */
public class VideoResponse {
    /**
     * Gson fills the name and URL. _videoCollapsed is transient, so Gson neither reads nor writes
     * it.
     */
    @SerializedName("VideoName")
    private String _videoName;
    @SerializedName("VideoURL")
    private String _videoURL;
    /** Set by the app: the user has already seen or closed the video. */
    private transient boolean _videoCollapsed;

    public String getVideoName() {
        return _videoName;
    }

    public String getVideoURL() {
        return _videoURL;
    }

    public boolean isVideoCollapsed() {
        return _videoCollapsed;
    }

    void setVideoCollapsed(boolean collapsed) {
        _videoCollapsed = collapsed;
    }
}
