package com.belrozo.videobox.conference.helper;

import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.confapp.ConfMgr;

// Stand-in for the engine's choice of the video to show: the active speaker, else this user.
public class ConfVideoUserHelper {
    private static final ConfVideoUserHelper instance = new ConfVideoUserHelper();

    public static ConfVideoUserHelper getInstance() {
        return instance;
    }

    public long getActiveVideoUserId() {
        long speaker = ConfMgr.getInstance().getActiveSpeakerId();
        CmmUser myself = ConfMgr.getInstance().getMyself();
        return speaker != 0 ? speaker : myself == null ? 0 : myself.getNodeId();
    }
}
