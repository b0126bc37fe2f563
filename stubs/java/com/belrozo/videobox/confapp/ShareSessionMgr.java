package com.belrozo.videobox.confapp;

import android.os.Handler;
import android.os.Looper;

import com.belrozo.videobox.sdk.ShareUnit;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the native screen-share engine: who shares (status 3 while sharing) and the share
// units that render it. Share changes go out as user status 63.
public class ShareSessionMgr {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long nextRenderer = 100001;
    private int shareStatus;
    private long activeUserId;
    private final List<ShareUnit> units = new ArrayList<>();

    public int getShareStatus() {
        return shareStatus;
    }

    public long getActiveUserID() {
        return activeUserId;
    }

    public ShareUnit createSDKShareUnit(int width, int height, RendererUnitInfo unitInfo, int slot) {
        ShareUnit unit = new ShareUnit(nextRenderer++, unitInfo);
        units.add(unit);
        return unit;
    }

    /** Whether a share unit shows the user's share. */
    public boolean isShowingShareOf(long userId) {
        for (ShareUnit unit : units) {
            if (unit.getUser() == userId) {
                return true;
            }
        }
        return false;
    }

    /** A participant starts sharing their screen. */
    public void startShare(long userId) {
        shareStatus = 3;
        activeUserId = userId;
        report(userId);
    }

    void stopShare() {
        long userId = activeUserId;
        shareStatus = 0;
        activeUserId = 0;
        if (userId != 0) {
            report(userId);
        }
    }

    private void report(final long userId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SdkConfUIBridge.getInstance().onUserStatusChanged(63, userId, 0);
            }
        });
    }
}
