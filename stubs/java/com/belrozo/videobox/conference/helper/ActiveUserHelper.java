package com.belrozo.videobox.conference.helper;

import com.belrozo.videobox.confapp.ConfMgr;

// Stand-in for the engine's active-speaker tracking.
public class ActiveUserHelper {
    private static final ActiveUserHelper instance = new ActiveUserHelper();

    public static ActiveUserHelper getInstance() {
        return instance;
    }

    public long getActiveUserId() {
        return ConfMgr.getInstance().getActiveSpeakerId();
    }
}
