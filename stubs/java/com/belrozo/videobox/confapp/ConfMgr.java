package com.belrozo.videobox.confapp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belrozo.videobox.ptapp.MeetingInfoProtos;

import java.util.UUID;

import us.zoom.sdk.ZoomSDK;

// Stand-in for the native conference engine and its meeting server: a join or start URL enters
// one in-memory meeting (its number, participants, video and share), and the engine's progress is
// reported through SdkConfUIBridge on the main thread, as the native engine does.
public class ConfMgr {
    private static ConfMgr instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoSessionMgr videoObj = new VideoSessionMgr();
    private final ShareSessionMgr shareObj = new ShareSessionMgr();
    private final CmmUserList userList = new CmmUserList();
    private CmmConfContext confContext;
    private CmmConfStatus confStatus;
    long myNodeId;
    private long nextNodeId = 16778240;
    private long nextMeetingNo = 9100000001L;
    private long activeSpeakerId;
    private boolean meetingEnded;
    public boolean viewOnlyMeeting;
    public boolean webinarAttendee;

    public static synchronized ConfMgr getInstance() {
        if (instance == null) {
            instance = new ConfMgr();
        }
        return instance;
    }

    /**
     * Enters the meeting a /join or /start URL names: by confno, by vanity id, or a new instant
     * meeting. The starter is host; zc bit 16 keeps video off and bit 8 leaves audio out.
     */
    public void joinFromUrl(Uri url) {
        long meetingNo = 0;
        try {
            meetingNo = Long.parseLong(url.getQueryParameter("confno"));
        } catch (RuntimeException e) {
        }
        String vanityId = url.getQueryParameter("sdkVanityID");
        if (meetingNo == 0) {
            meetingNo = vanityId != null ? 8000000000L + Math.abs(vanityId.hashCode() % 1000000000L) : nextMeetingNo++;
        }
        int zc = 0;
        try {
            zc = Integer.parseInt(url.getQueryParameter("zc"));
        } catch (RuntimeException e) {
        }
        String name = url.getQueryParameter("uname");
        confContext = new CmmConfContext(new MeetingInfoProtos.MeetingInfoProto(meetingNo, UUID.randomUUID().toString(),
                "https://" + url.getHost() + "/j/" + meetingNo));
        confStatus = new CmmConfStatus();
        userList.users.clear();
        CmmUser myself = new CmmUser(nextNodeId++, name == null ? "" : name);
        myself.host = "/start".equals(url.getPath());
        myself.videoOn = (zc & 16) == 0;
        myself.audioType = (zc & 8) != 0 ? 2 : 0;
        userList.users.add(myself);
        myNodeId = myself.getNodeId();
        activeSpeakerId = 0;
        meetingEnded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                SdkConfUIBridge bridge = SdkConfUIBridge.getInstance();
                bridge.onConfStatusChanged(2);
                for (int event : new int[]{8, 62, 6, 5}) {
                    bridge.onConfStatusChanged2(event, 0);
                }
            }
        });
    }

    /** Another participant enters the meeting. */
    public CmmUser addUser(String name, boolean videoOn) {
        final CmmUser user = new CmmUser(nextNodeId++, name);
        user.videoOn = videoOn;
        userList.users.add(user);
        handler.post(new Runnable() {
            @Override
            public void run() {
                SdkConfUIBridge.getInstance().onUserEvent(0, user.getNodeId(), 0, 0);
            }
        });
        return user;
    }

    /** The participant heard most recently; 0 when no one has spoken. */
    public void setActiveSpeaker(long userId) {
        activeSpeakerId = userId;
    }

    public long getActiveSpeakerId() {
        return activeSpeakerId;
    }

    /** Whether the last meeting was ended for everyone rather than left. */
    public boolean isMeetingEnded() {
        return meetingEnded;
    }

    public CmmConfContext getConfContext() {
        return confContext;
    }

    public CmmConfStatus getConfStatusObj() {
        return confStatus;
    }

    public VideoSessionMgr getVideoObj() {
        return confContext == null ? null : videoObj;
    }

    public ShareSessionMgr getShareObj() {
        return confContext == null ? null : shareObj;
    }

    public CmmUserList getUserList() {
        return confContext == null ? null : userList;
    }

    public CmmUser getMyself() {
        return getUserById(myNodeId);
    }

    public CmmUser getUserById(long userId) {
        return confContext == null ? null : userList.getUserById(userId);
    }

    public int getClientWithoutOnHoldUserCount(boolean includeMyself) {
        int count = confContext == null ? 0 : userList.users.size();
        return includeMyself ? count : Math.max(count - 1, 0);
    }

    public boolean isViewOnlyMeeting() {
        return viewOnlyMeeting;
    }

    public boolean isWebinarAttendee() {
        return webinarAttendee;
    }

    public void endConference() {
        if (confContext != null) {
            meetingEnded = true;
            leave();
        }
    }

    public void leaveConference() {
        leave();
    }

    private void leave() {
        if (confContext == null) {
            return;
        }
        ConfUI.getInstance().setCleaningUp(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                SdkConfUIBridge.getInstance().onConfStatusChanged(16);
                confContext = null;
                confStatus = null;
                userList.users.clear();
                shareObj.stopShare();
                ConfUI.getInstance().setCleaningUp(false);
                ZoomSDK.getInstance().getMeetingService().notifyVideoConfInstanceDestroyed();
            }
        });
    }
}
