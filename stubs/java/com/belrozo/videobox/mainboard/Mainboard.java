package com.belrozo.videobox.mainboard;

import android.net.Uri;

import com.belrozo.videobox.confapp.ConfMgr;

// Stand-in for the native mainboard of the conference engine: it takes meeting URLs and creates
// the conference app for them, which here is ConfMgr's in-memory meeting.
public class Mainboard {
    private static final Mainboard mainboard = new Mainboard();

    public static Mainboard getMainboard() {
        return mainboard;
    }

    public void notifyUrlAction(String url) {
        ConfMgr.getInstance().joinFromUrl(Uri.parse(url));
    }

    /** The conference app lives from a URL action until the meeting is left. */
    public boolean isSDKConfAppCreated() {
        return ConfMgr.getInstance().getConfContext() != null;
    }
}
