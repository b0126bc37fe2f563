package com.belrozo.videobox.ptapp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belrozo.videobox.confapp.CmmConfContext;
import com.belrozo.videobox.confapp.ConfMgr;
import com.belrozo.videobox.mainboard.Mainboard;
import com.belrozo.videobox.ptapp.mm.MMFileContentMgr;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

import java.util.List;

// Stand-in for the native main ("PT") app engine: sign-in state, the active meeting's info, the
// phone call-out it places (progress goes to PTUI), web meeting links, and the messenger.
public class PTApp {
    public static final int CALL_OUT_CALLING = 1;
    public static final int CALL_OUT_CANCELED = 2;
    public static boolean isEnableFullLog = false;
    private static final PTApp instance = new PTApp();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ZoomMessenger zoomMessenger = new ZoomMessenger();
    private final MMFileContentMgr fileContentMgr = new MMFileContentMgr();
    private boolean webSignedOn;
    private int callOutStatus;
    private int audioDscp;
    private int videoDscp;
    private boolean dscpOpen;

    public static PTApp getInstance() {
        return instance;
    }

    public boolean isWebSignedOn() {
        return webSignedOn;
    }

    public void setWebSignedOn(boolean signedOn) {
        webSignedOn = signedOn;
    }

    /** The app's SDK account may use its own meeting UI. */
    public boolean isSdkEnableCustomizedUI() {
        return true;
    }

    /** The SDK account is not one that may hide the watermark: the check stays in force. */
    public boolean isSdkNeedWaterMark() {
        return true;
    }

    public void configSdkDSCP(int audioDscp, int videoDscp, boolean open) {
        this.audioDscp = audioDscp;
        this.videoDscp = videoDscp;
        this.dscpOpen = open;
    }

    public MeetingInfoProtos.MeetingInfoProto getActiveMeetingItem() {
        CmmConfContext confContext = ConfMgr.getInstance().getConfContext();
        return confContext == null ? null : confContext.getMeetingItem();
    }

    public long getActiveMeetingNo() {
        MeetingInfoProtos.MeetingInfoProto item = getActiveMeetingItem();
        return item == null ? 0 : item.getMeetingNumber();
    }

    public String getActiveCallId() {
        MeetingInfoProtos.MeetingInfoProto item = getActiveMeetingItem();
        return item == null ? "" : item.getId();
    }

    /** 2 while in a meeting, 0 otherwise. */
    public int getCallStatus() {
        return getActiveMeetingItem() == null ? 0 : 2;
    }

    /** Joins the meeting of a web link https://<domain>/j/<number>; other links are not handled. */
    public boolean handleZoomWebUrl(String url) {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"j".equals(segments.get(0)) || !segments.get(1).matches("\\d+")) {
            return false;
        }
        Mainboard.getMainboard().notifyUrlAction(uri.buildUpon().path("/join").clearQuery()
                .appendQueryParameter("confno", segments.get(1)).build().toString());
        return true;
    }

    public boolean inviteCallOutUser(String phoneNumber, String userName) {
        if (getActiveMeetingItem() == null || phoneNumber == null || phoneNumber.isEmpty()) {
            return false;
        }
        callOutStatus = CALL_OUT_CALLING;
        report(CALL_OUT_CALLING);
        return true;
    }

    public boolean cancelCallOut() {
        if (callOutStatus == 0) {
            return false;
        }
        callOutStatus = 0;
        report(CALL_OUT_CANCELED);
        return true;
    }

    public boolean isCallOutInProgress(String phoneNumber) {
        return callOutStatus != 0;
    }

    public int getCallOutStatus() {
        return callOutStatus;
    }

    public ZoomMessenger getZoomMessenger() {
        return zoomMessenger;
    }

    public MMFileContentMgr getZoomFileContentMgr() {
        return fileContentMgr;
    }

    private void report(final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PTUI.getInstance().onCallOutStatusChanged(status);
            }
        });
    }
}
