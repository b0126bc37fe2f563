package com.belrozo.videobox.sdk;

import us.zoom.sdk.ZoomUIDelegate;

/**
 * Meeting-screen settings the host app chose, kept for the conference UI.
 */
public class SdkConfSettings {
    private static SdkConfSettings instance;
    private ZoomUIDelegate zoomUIDelegate;
    private boolean noDialInViaPhone;
    private boolean noChatMsgToast;
    private boolean noDialOutToPhone;

    public static synchronized SdkConfSettings getInstance() {
        if (instance == null) {
            instance = new SdkConfSettings();
        }
        return instance;
    }

    public ZoomUIDelegate getZoomUIDelegate() {
        return zoomUIDelegate;
    }

    public void setZoomUIDelegate(ZoomUIDelegate delegate) {
        zoomUIDelegate = delegate;
    }

    public void setNoDialInViaPhone(boolean value) {
        noDialInViaPhone = value;
    }

    public void setNoChatMsgToast(boolean value) {
        noChatMsgToast = value;
    }

    public void setNoDialOutToPhone(boolean value) {
        noDialOutToPhone = value;
    }
}
