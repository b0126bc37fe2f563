package com.belrozo.videobox.confapp.component;

// Stand-in for the conference UI's component manager: it only records the last mute-video sink.
public class ZMConfComponentMgr {
    private static final ZMConfComponentMgr instance = new ZMConfComponentMgr();
    private boolean muteVideoSunk;

    public static ZMConfComponentMgr getInstance() {
        return instance;
    }

    public void sinkInMuteVideo(boolean muted) {
        muteVideoSunk = muted;
    }
}
