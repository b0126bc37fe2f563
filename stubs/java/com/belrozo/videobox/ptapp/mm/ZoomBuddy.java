package com.belrozo.videobox.ptapp.mm;

// Stand-in for the messenger's record of a contact.
public class ZoomBuddy {
    private final String jid;
    private final String screenName;
    public boolean zoomRoom;
    public int accountStatus;

    public ZoomBuddy(String jid, String screenName) {
        this.jid = jid;
        this.screenName = screenName;
    }

    public String getJid() {
        return jid;
    }

    public String getScreenName() {
        return screenName;
    }

    public boolean isZoomRoom() {
        return zoomRoom;
    }

    /** 1 for a bot account. */
    public int getAccountStatus() {
        return accountStatus;
    }
}
