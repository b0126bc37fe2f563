package com.belrozo.videobox.ptapp.mm;

// Stand-in for the messenger's record of a group chat.
public class ZoomGroup {
    public boolean broadcast;

    public boolean isBroadcast() {
        return broadcast;
    }
}
