package com.belrozo.videobox.confapp;

import com.belrozo.videobox.ptapp.MeetingInfoProtos;

// Stand-in for the engine's context of the joined meeting: its info and whether this user is
// held in silent mode (the waiting room).
public class CmmConfContext {
    private final MeetingInfoProtos.MeetingInfoProto meetingItem;
    private final SDKConfContext sdkConfContext = new SDKConfContext();
    public boolean silentMode;

    CmmConfContext(MeetingInfoProtos.MeetingInfoProto meetingItem) {
        this.meetingItem = meetingItem;
    }

    public boolean inSilentMode() {
        return silentMode;
    }

    public SDKConfContext getSDKConfContext() {
        return sdkConfContext;
    }

    public MeetingInfoProtos.MeetingInfoProto getMeetingItem() {
        return meetingItem;
    }
}
