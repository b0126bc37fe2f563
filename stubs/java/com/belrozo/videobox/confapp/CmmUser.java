package com.belrozo.videobox.confapp;

// Stand-in for the engine's record of one meeting participant.
public class CmmUser {
    private final long nodeId;
    public String screenName;
    public String smallPicPath;
    public String localPicPath;
    public boolean pureCallIn;
    public boolean h323;
    public boolean host;
    public boolean videoOn;
    public int videoHeight = 720;
    public int fps = 30;
    public long audioType;
    public boolean audioMuted;

    CmmUser(long nodeId, String screenName) {
        this.nodeId = nodeId;
        this.screenName = screenName;
    }

    public long getNodeId() {
        return nodeId;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getSmallPicPath() {
        return smallPicPath;
    }

    public String getLocalPicPath() {
        return localPicPath;
    }

    public boolean isPureCallInUser() {
        return pureCallIn;
    }

    public boolean isH323User() {
        return h323;
    }

    public String getUserFBID() {
        return null;
    }

    public boolean isHost() {
        return host;
    }

    public ConfAppProtos.CmmVideoStatus getVideoStatusObj() {
        return new ConfAppProtos.CmmVideoStatus((long) videoHeight << 16, fps, videoOn ? 2 : -1);
    }

    public ConfAppProtos.CmmAudioStatus getAudioStatusObj() {
        return new ConfAppProtos.CmmAudioStatus(audioType, audioMuted);
    }
}
