package com.belrozo.videobox.confapp;

import android.os.Handler;
import android.os.Looper;

// Stand-in for the engine's status of the joined meeting, with the "call me" phone call-out that
// the conference places; progress goes out as conference event 105 with the call-out status.
public class CmmConfStatus {
    public static final int CALL_OUT_CALLING = 1;
    public static final int CALL_OUT_CANCELED = 2;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int callMeStatus;
    public boolean confLocked;

    public boolean isMyself(long userId) {
        return userId != 0 && userId == ConfMgr.getInstance().myNodeId;
    }

    public boolean isSameUser(long userA, long userB) {
        return userA == userB;
    }

    public boolean isHost() {
        CmmUser myself = ConfMgr.getInstance().getMyself();
        return myself != null && myself.isHost();
    }

    public boolean isConfLocked() {
        return confLocked;
    }

    public boolean startCallOut(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return false;
        }
        callMeStatus = CALL_OUT_CALLING;
        report(CALL_OUT_CALLING);
        return true;
    }

    public boolean hangUp() {
        if (callMeStatus == 0) {
            return false;
        }
        callMeStatus = 0;
        report(CALL_OUT_CANCELED);
        return true;
    }

    public boolean isCallOutInProgress() {
        return callMeStatus != 0;
    }

    public int getCallMeStatus() {
        return callMeStatus;
    }

    private void report(final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SdkConfUIBridge.getInstance().onConfStatusChanged2(105, status);
            }
        });
    }
}
