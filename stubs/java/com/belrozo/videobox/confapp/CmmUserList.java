package com.belrozo.videobox.confapp;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the engine's list of the meeting's participants.
public class CmmUserList {
    final List<CmmUser> users = new ArrayList<>();

    /** The first participant other than this user, leaving out call-in and H.323 users unless asked. */
    public CmmUser getPeerUser(boolean includePureCallIn, boolean includeH323) {
        long myId = ConfMgr.getInstance().myNodeId;
        for (CmmUser user : users) {
            if (user.getNodeId() != myId && (includePureCallIn || !user.pureCallIn) && (includeH323 || !user.h323)) {
                return user;
            }
        }
        return null;
    }

    CmmUser getUserById(long id) {
        for (CmmUser user : users) {
            if (user.getNodeId() == id) {
                return user;
            }
        }
        return null;
    }
}
