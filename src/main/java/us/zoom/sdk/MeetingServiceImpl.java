/*
 * Implements the meeting service by turning start and join requests into a URI with the app's
 * scheme, then opening it either through JoinByURLActivity or through Mainboard. It also tracks
 * meeting status from conference callbacks. The constructor registers with SdkConfUIBridge and
 * PTUI. Their callbacks reach handleConfStatusChanged, handleConfEvent, onConfFail and the PT
 * event listener, and all of these update the single meetingStatus field through
 * notifyMeetingStatus, which posts each change to MeetingServiceListener objects on
 * SdkMainHandler. Start and join are refused unless the status is IDLE, and most queries and
 * actions return false or do nothing unless the status is INMEETING.
 */
package us.zoom.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrozo.videobox.IntegrationActivity;
import com.belrozo.videobox.JoinByURLActivity;
import com.belrozo.videobox.VideoBoxApplication;
import com.belrozo.videobox.confapp.CmmConfContext;
import com.belrozo.videobox.confapp.CmmConfStatus;
import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.confapp.ConfMgr;
import com.belrozo.videobox.confapp.SdkConfUIBridge;
import com.belrozo.videobox.conference.media.ConfMediaController;
import com.belrozo.videobox.mainboard.Mainboard;
import com.belrozo.videobox.ptapp.MeetingInfoProtos;
import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.ptapp.PTUI;
import com.belrozo.videobox.sdk.SdkConfSettings;
import com.belrozo.videobox.sdk.SdkMainHandler;
import com.belrozo.videobox.sdk.SdkUiHelper;
import com.belrozo.videobox.util.NotificationMgr;
import com.belrozo.videobox.util.PreferenceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import us.zoom.androidlib.data.ListenerList;
import us.zoom.androidlib.util.IListener;
import us.zoom.androidlib.util.ZMLog;
import us.zoom.androidlib.utils.ZmStringUtils;
import us.zoom.videomeetings.R;

class MeetingServiceImpl implements PTUI.IConfFailListener, PTUI.IInviteByCallOutListener, MeetingService {
    private static final int FLAG_NO_AUDIO = 8;
    private static final int FLAG_NO_VIDEO = 16;
    /**
     * Bits 1, 2, 4 and 8 are OR-ed into eventFlags by conference events 8, 62, 6 and 5 in
     * handleConfEvent. FLAG_NO_AUDIO and FLAG_NO_VIDEO only go into the local zc value of the URI,
     * so FLAG_NO_AUDIO and FLAG_RESERVED sharing the value 8 never meet in one integer.
     */
    private static final int FLAG_CONNECTED = 1;
    private static final int FLAG_JOINED = 2;
    private static final int FLAG_MEDIA_READY = 4;
    private static final int FLAG_RESERVED = 8;
    private static final String TAG = MeetingService.class.getSimpleName();
    private ZoomSDK zoomSdk;
    /**
     * Set to true on conference status 2, 5 or 11 and cleared when the conference instance is
     * destroyed.
     */
    private boolean connecting = false;
    /**
     * Written only by notifyMeetingStatus. Public readers go through getMeetingStatus, which
     * reports IDLE while the SDK is not initialized, whatever value is stored here.
     */
    private MeetingStatus meetingStatus = MeetingStatus.MEETING_STATUS_IDLE;
    /**
     * Bit set built from conference events. It is reset to 0 as soon as all four bits are present,
     * and again when the conference instance is destroyed.
     */
    private int eventFlags = 0;
    /**
     * Status listeners are called later on the SdkMainHandler thread, whereas the dial-out
     * listeners below are called directly on the thread that reports the change.
     */
    private ListenerList meetingServiceListeners = new ListenerList();
    private ListenerList dialOutListeners = new ListenerList();
    /**
     * Each of the three conference callbacks forwards to a private handler, and the two status
     * handlers always return true.
     */
    private SdkConfUIBridge.ISDKConfUIListener confUIListener = new SdkConfUIBridge.SimpleSDKConfUIListener() {
        public final boolean onConfStatusChanged(int status) {
            return MeetingServiceImpl.this.handleConfStatusChanged(status);
        }

        public final boolean onConfStatusChanged2(int eventCode, long data) {
            return MeetingServiceImpl.this.handleConfEvent(eventCode, data);
        }

        public final void onJoinConfConfirmPasswordValidateResult(boolean isPasswordValid, boolean isWaitingForHost) {
            MeetingServiceImpl.this.handlePasswordValidated(isPasswordValid, isWaitingForHost);
        }
    };
    private PTUI.IPTUIListener ptUIListener = new PTUI.IPTUIListener() {
        public final void onDataNetworkStatusChanged(boolean isConnected) {
        }

        public final void onPTAppCustomEvent(int event, long result) {
        }

        public final void onPTAppEvent(int event, long result) {
            // On PT event 58 a leave is started, not an end, even if this user is host; it goes
            // first, since leaving is refused once the status is FAILED. Then FAILED is reported
            // with sub code 4 and the event result as the code.
            if (event == 58) {
                MeetingServiceImpl.this.leaveCurrentMeeting(false);
                MeetingServiceImpl.this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 4, (int)result);
            }

        }
    };
    /**
     * Created lazily by getInviteRoomSystemHelper and then reused for later calls.
     */
    private InviteRoomSystemHelper inviteRoomSystemHelper;

    /**
     * Registration on the SdkConfUIBridge and PTUI singletons happens here, so conference,
     * failure, call-out and PT events can reach this object as soon as the constructor returns.
     */
    public MeetingServiceImpl(ZoomSDK zoomSDK) {
        this.zoomSdk = zoomSDK;
        SdkConfUIBridge.getInstance().addListener(this.confUIListener);
        PTUI.getInstance().addConfFailListener(this);
        PTUI.getInstance().addInviteByCallOutListener(this);
        PTUI.getInstance().addPTUIListener(this.ptUIListener);
    }

    /**
     * Appends the key and the value only when the value is not null, empty or only spaces; the
     * value is not encoded, so callers encode it first where needed. For example, ("&sid=", "abc")
     * adds "&sid=abc", while ("&sid=", "  ") adds nothing.
     */
    private static void appendParam(String key, String value, StringBuilder builder) {
        if (!ZmStringUtils.isEmptyOrSpace(value)) {
            builder.append(key);
            builder.append(value);
        }

    }

    /**
     * Appends query parameters for the options. The watermark flag is added even when options is
     * null; everything else needs non-null options. Besides changing the URI, this writes
     * "sdk_no_invite" to preferences and three values to SdkConfSettings, so each call also
     * changes global settings.
     */
    private static void appendOptions(MeetingOptions options, StringBuilder sbuilder) {
        if (PTApp.getInstance().isSdkNeedWaterMark()) {
            sbuilder.append("&show_water_mark=1");
        }

        if (options != null) {
            String participant_id;
            if (!ZmStringUtils.isEmptyOrNull(options.participant_id)) {
                sbuilder.append("&participantid=");
                participant_id = options.participant_id;
                // The participant id is cut to its first 32 characters before encoding, so a
                // 40-character id keeps only characters 1 to 32; the encoded text can still be
                // longer than 32.
                if (participant_id.length() > 32) {
                    participant_id = participant_id.substring(0, 32);
                }

                // Every Java platform must support UTF-8, so this catch is not reached in
                // practice; if it were, the key would stay in the URI with no value.
                try {
                    sbuilder.append(URLEncoder.encode(participant_id, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            if (!ZmStringUtils.isEmptyOrNull(options.custom_meeting_id)) {
                sbuilder.append("&custom_meeting_id=");

                try {
                    sbuilder.append(URLEncoder.encode(options.custom_meeting_id, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            if (options.no_driving_mode) {
                sbuilder.append("&no_driving_mode=1");
            }

            // False is written when no_invite is unset, so a true value saved by an earlier call
            // does not carry over into the next meeting.
            if (options.no_invite) {
                sbuilder.append("&no_invite=1");
                PreferenceUtil.saveBooleanValue("sdk_no_invite", true);
            } else {
                PreferenceUtil.saveBooleanValue("sdk_no_invite", false);
            }

            if (options.no_meeting_end_message) {
                sbuilder.append("&no_meeting_end_message=1");
            }

            if (options.no_meeting_error_message) {
                sbuilder.append("&no_meeting_error_message=1");
            }

            if (options.no_titlebar) {
                sbuilder.append("&no_titlebar=1");
            }

            // Hiding the bottom toolbar also adds keep_voip=1; if no_disconnect_audio is set too,
            // keep_voip=1 appears twice in the URI.
            if (options.no_bottom_toolbar) {
                sbuilder.append("&no_bottom_toolbar=1");
                sbuilder.append("&keep_voip=1");
            }

            if (options.no_dial_in_via_phone) {
                sbuilder.append("&no_dial_in_via_phone=1");
            }

            // The three SdkConfSettings setters run whenever options is non-null, whatever the
            // flag value, so each call overwrites the previous meeting's settings.
            SdkConfSettings.getInstance().setNoDialInViaPhone(options.no_dial_in_via_phone);
            if (options.no_webinar_register_dialog) {
                sbuilder.append("&no_webinar_register_dialog=1");
            }

            // no_chat_msg_toast only reaches SdkConfSettings and adds no URI parameter.
            SdkConfSettings.getInstance().setNoChatMsgToast(options.no_chat_msg_toast);
            if (options.no_unmute_confirm_dialog) {
                sbuilder.append("&no_unmute_dialog=1");
            }

            if (options.no_dial_out_to_phone) {
                sbuilder.append("&no_dial_out_to_phone=1");
            }

            SdkConfSettings.getInstance().setNoDialOutToPhone(options.no_dial_out_to_phone);
            if (options.no_disconnect_audio) {
                sbuilder.append("&no_disconnect_audio=1");
                sbuilder.append("&keep_voip=1");
            }

            if (options.no_share) {
                sbuilder.append("&no_share=1");
            }

            // Both values are appended in their string form on every call with options, even when
            // they are zero.
            sbuilder.append("&meeting_views_options=" + options.meeting_views_options);
            sbuilder.append("&invite_options=" + options.invite_options);
            // zc is always appended when options exist. For example, no_video set together with
            // no_audio on JoinMeetingOptions gives 16 | 8 = 24, so "&zc=24" is added; with neither
            // flag set it is "&zc=0".
            int zcFlags = 0;
            if (options.no_video) {
                zcFlags |= FLAG_NO_VIDEO;
            }

            // no_audio is only read through the JoinMeetingOptions and StartMeetingOptions casts,
            // so any other MeetingOptions type never sets the audio bit and never adds a webinar
            // token.
            if (options instanceof JoinMeetingOptions) {
                JoinMeetingOptions joinOptions = (JoinMeetingOptions)options;
                if (!ZmStringUtils.isEmptyOrNull(joinOptions.webinar_token)) {
                    sbuilder.append("&tk=");

                    try {
                        sbuilder.append(URLEncoder.encode(joinOptions.webinar_token, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                }

                if (joinOptions.no_audio) {
                    zcFlags |= FLAG_NO_AUDIO;
                }
            } else if (options instanceof StartMeetingOptions) {
                StartMeetingOptions smOptions = (StartMeetingOptions)options;
                if (smOptions.no_audio) {
                    zcFlags |= FLAG_NO_AUDIO;
                }
            }
            sbuilder.append("&zc=" + String.valueOf(zcFlags));
        }
    }

    /**
     * Reads the scheme from a string resource and falls back to the fixed scheme in the code when
     * the resource is empty or null.
     */
    private static String getUriScheme(Context context) {
        String scheme = context.getString(us.zoom.videomeetings.R.string.zm_zoom_scheme);
        if (ZmStringUtils.isEmptyOrNull(scheme)) {
            scheme = "zoomus";
        }

        return scheme;
    }

    //四个会议事件标志是否都已收到
    private static boolean isAllFlagsSet(int flags) {
        // 15 is 1 | 2 | 4 | 8. Any partial set, such as 13 when FLAG_JOINED has not arrived,
        // returns false.
        return flags == 15;
    }

    /**
     * Outside INMEETING this is a no-op; pauseCurrentMeeting below follows the same rule.
     */
    public void resumeCurrentMeeting() {
        if (this.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING) {
            ConfMediaController.getInstance().resume();
        }

    }

    public void pauseCurrentMeeting() {
        if (this.getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING) {
            ConfMediaController.getInstance().pause();
        }

    }

    public void addDialOutListener(DialOutStatusListener dialOutStatusListener) {
        this.dialOutListeners.add(dialOutStatusListener);
    }

    public void addListener(MeetingServiceListener meetingServiceListener) {
        this.meetingServiceListeners.add(meetingServiceListener);
    }

    public void removeDialOutListener(DialOutStatusListener dialOutStatusListener) {
        this.dialOutListeners.remove(dialOutStatusListener);
    }

    public void removeListener(MeetingServiceListener meetingStatusListener) {
        this.meetingServiceListeners.remove(meetingStatusListener);
    }

    /**
     * The call is forwarded only when the application is running as the PT app; otherwise it is
     * ignored without any result.
     */
    public void configDSCP(int audioDscp, int videoDscp, boolean isOpen) {
        if (VideoBoxApplication.getInstance().isPTApp()) {
            PTApp.getInstance().configSdkDSCP(audioDscp, videoDscp, isOpen);
        }
    }

    /**
     * Refused when not in a meeting or when a dial-out is already running. confApi picks the
     * conference status object's startCallOut, which gives false if there is no status object, or
     * PTApp.inviteCallOutUser. userName is only passed on the PTApp path.
     */
    public boolean dialOutUser(String phoneNumber, String userName, boolean confApi) {
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING) {
            return false;
        } else if (this.isDialOutInProgress()) {
            return false;
        } else {
            return confApi ?
                    (ConfMgr.getInstance().getConfStatusObj() != null && ConfMgr.getInstance()
                            .getConfStatusObj().startCallOut(phoneNumber)) :
                    PTApp.getInstance().inviteCallOutUser(phoneNumber, userName);
        }
    }

    /**
     * Mirrors dialOutUser, but needs a dial-out in progress; the hang-up goes through the same
     * confApi choice of source.
     */
    public boolean cancelDialOut(boolean confApi) {
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING) {
            return false;
        } else if (!this.isDialOutInProgress()) {
            return false;
        } else {
            return confApi ?
                    (ConfMgr.getInstance().getConfStatusObj() != null && ConfMgr.getInstance()
                            .getConfStatusObj().hangUp()) :
                    PTApp.getInstance().cancelCallOut();
        }
    }

    //获取会议ID
    public String getCurrentRtcMeetingID() {
        // Returns an empty string before the SDK is initialized; the meeting number getter below
        // returns 0 in the same case.
        return !this.zoomSdk.isInitialized() ? "" : PTApp.getInstance().getActiveCallId();
    }
    //获取会议码
    public long getCurrentRtcMeetingNumber() {
        return !this.zoomSdk.isInitialized() ? 0L : PTApp.getInstance().getActiveMeetingNo();
    }

    /**
     * Null either before initialization or when PTApp has no active meeting item.
     */
    public String getCurrentMeetingUrl() {
        if (!this.zoomSdk.isInitialized()) {
            return null;
        } else {
            MeetingInfoProtos.MeetingInfoProto meetingInfoProto = PTApp.getInstance().getActiveMeetingItem();
            return meetingInfoProto != null ? meetingInfoProto.getJoinMeetingUrl() : null;
        }
    }

    public InviteRoomSystemHelper getInviteRoomSystemHelper() {
        if (this.inviteRoomSystemHelper == null) {
            this.inviteRoomSystemHelper = new InviteRoomSystemHelperImpl();
        }

        return this.inviteRoomSystemHelper;
    }

    public MeetingStatus getMeetingStatus() {
        // Reports IDLE whenever the SDK is not initialized, so every state check in this class
        // treats an uninitialized SDK as having no meeting.
        return !this.zoomSdk.isInitialized() ? MeetingStatus.MEETING_STATUS_IDLE : this.meetingStatus;
    }
    //离开会议，主持人可选择结束会议
    public void leaveCurrentMeeting(boolean endMeetingIfHost) {
        // Only CONNECTING, INMEETING, IN_WAITING_ROOM and WAITINGFORHOST allow leaving; in any
        // other status the call returns without effect.
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_CONNECTING &&
                this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING &&
                this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM &&
                this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_WAITINGFORHOST) {
            return;
        }

        ConfMgr confMgr = ConfMgr.getInstance();
        //获取会议信息
        CmmConfStatus confStatusObj = confMgr.getConfStatusObj();

        // The meeting is ended only when the flag is true, a status object exists and the user is
        // host. A non-host who passes true simply leaves.
        if (confStatusObj != null && endMeetingIfHost && confStatusObj.isHost()) {
            confMgr.endConference();
        } else {
            confMgr.leaveConference();
        }
    }

    /**
     * Returns false outside a meeting; otherwise returns the media controller's result.
     */
    public boolean tryRetrieveMicrophone() {
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING) {
            return false;
        } else {
            return ConfMediaController.getInstance().retrieveMicrophone();
        }
    }

    /**
     * With customized UI enabled the notification is left in place.
     */
    public void removeMeetingNotification(Context context) {
        if (!SdkUiHelper.isCustomizedUiEnabled()) {
            NotificationMgr.removeConfNotification(context);
        }

    }

    //返回会议界面
    public void returnToMeeting(Context context) {
        //是否支持自定义的用户界面UI
        if (SdkUiHelper.isCustomizedUiEnabled()) {
            return;
        }
        //获取会议状态
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_CONNECTING &&
                this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING &&
                this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM &&
                this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_WAITINGFORHOST) {
            return;
        }

        // The application instance replaces a null context. It is not an Activity, so the check
        // below then adds FLAG_ACTIVITY_NEW_TASK.
        if (context == null) {
            context = VideoBoxApplication.getInstance();
        }

        Intent intent = new Intent(context, IntegrationActivity.class);
        intent.setAction(IntegrationActivity.ACTION_RETURN_TO_MEETING);
        // A context that is not an Activity needs Intent.FLAG_ACTIVITY_NEW_TASK to start an
        // activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The intent is wrapped in an immutable PendingIntent and sent. If sending throws, the
        // same intent is started directly with the same context.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        try {
            pendingIntent.send();
        } catch (Exception e) {
            e.printStackTrace();
            context.startActivity(intent);
        }
    }

    /**
     * Returns 101 when not logged in. Otherwise it delegates with StartMeetingParams4NormalUser,
     * so every check in startMeetingWithParams still applies, including the IDLE requirement.
     */
    public int startInstantMeeting(Context context, MeetingOptions options) {
        //判读是否登录成功
        if (!this.zoomSdk.isLoggedIn()) {
            return 101;
        } else {
            StartMeetingParams smParams = new StartMeetingParams4NormalUser();
            return this.startMeetingWithParams(context, smParams, options);
        }
    }

    /**
     * A status equal to the stored one is dropped with no listener call, so repeated reports of
     * one status reach listeners once. The field changes at once on the caller's thread, but
     * listeners run later on SdkMainHandler with the status and codes captured here, even if the
     * field has changed again before they run.
     */
    private void notifyMeetingStatus(MeetingStatus status, int subCode, int code) {
        if (status == this.meetingStatus) {
            return;
        }

        if (status != null && this.meetingStatus != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("notifyMeetingStatus: old status=");
            sb.append(this.meetingStatus);
            sb.append(" new status");
            sb.append(status);
            ZMLog.d(TAG, sb.toString());
        }

        this.meetingStatus = status;

        SdkMainHandler.getInstance().post(new Runnable() {
            public void run() {
                // The listener array is read when the runnable runs, so a listener added after the
                // post but before the run is still called.
                IListener[] all = MeetingServiceImpl.this.meetingServiceListeners.getAll();
                if (all != null) {
                    for (IListener listener : all) {
                        ((MeetingServiceListener)listener).onMeetingStatusChanged(status, subCode, code);
                    }
                }

            }
        });
    }

    /**
     * Clears the connection and event state and reports IDLE with zero codes; since start and join
     * need IDLE, a new meeting can only be launched after this.
     */
    public void notifyVideoConfInstanceDestroyed() {
        this.connecting = false;
        this.eventFlags = 0;
        this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_IDLE, 0, 0);
    }

    public void onCallOutStatusChanged(int status) {
        this.notifyDialOutListeners(status);
    }

    /**
     * Maps conference error codes to sub codes of FAILED and passes the internal code through
     * unchanged; for example, errorCode 14 reports FAILED with sub code 5. Code 1 reports nothing.
     * Because equal statuses are dropped, a second failure while already FAILED does not reach
     * listeners.
     */
    public void onConfFail(int errorCode, int internalErrorCode) {
        switch(errorCode) {
            case 1:
                break;
            case 6:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 4, internalErrorCode);
                break;
            case 7:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 15, internalErrorCode);
                break;
            case 10:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 21, internalErrorCode);
                break;
            case 13:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 10, internalErrorCode);
                break;
            case 14:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 5, internalErrorCode);
                break;
            case 15:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 6, internalErrorCode);
                break;
            case 16:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 11, internalErrorCode);
                break;
            case 17:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 8, internalErrorCode);
                break;
            case 18:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 9, internalErrorCode);
                break;
            case 20:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 13, internalErrorCode);
                break;
            case 21:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 14, internalErrorCode);
                break;
            case 22:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 7, internalErrorCode);
                break;
            case 23:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 12, internalErrorCode);
                break;
            case 24:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 16, internalErrorCode);
                break;
            case 25:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 17, internalErrorCode);
                break;
            case 26:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 18, internalErrorCode);
                break;
            case 27:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 19, internalErrorCode);
                break;
            // Code 28 and any unlisted code report sub code 100; case 29, placed after default, is
            // still matched by its value and gives 20.
            case 28:
            default:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 100, internalErrorCode);
                break;
            case 29:
                this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_FAILED, 20, internalErrorCode);
        }

    }

    /**
     * A zero status is skipped. Listeners are called synchronously on the reporting thread, unlike
     * the posted meeting status listeners.
     */
    private void notifyDialOutListeners(int status) {
        if (status == 0) {
            return;
        }

        IListener[] all = this.dialOutListeners.getAll();
        if (all != null) {
            for (IListener dialOutListener : all) {
                ((DialOutStatusListener)dialOutListener).onDialOutStatusChanged(status);
            }
        }

    }

    /**
     * Only a valid password combined with waiting for the host changes the status; every other
     * combination leaves it as it was.
     */
    private void handlePasswordValidated(boolean isPasswordValid, boolean isWaitingForHost) {
        if (isPasswordValid && isWaitingForHost) {
            this.notifyMeetingStatus(MeetingStatus.MEETING_STATUS_WAITINGFORHOST, 0, 0);
        }

    }

    /**
     * The URL is passed to PTApp unchanged, and its result is returned.
     */
    public boolean handZoomWebUrl(String url) {
        return PTApp.getInstance().handleZoomWebUrl(url);
    }

    /**
     * False outside a meeting or when there is no conference status object.
     */
    public boolean isCurrentMeetingLocked() {
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING) {
            return false;
        }

        ConfMgr confMgr = ConfMgr.getInstance();
        //获取会议信息
        CmmConfStatus _confStatus = confMgr.getConfStatusObj();
        return _confStatus != null && _confStatus.isConfLocked();
    }

    /**
     * Asks ConfMgr for the local user and returns false when that user object is missing.
     */
    public boolean isCurrentMeetingHost() {
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING) {
            return false;
        }
        //获取用户信息
        ConfMgr _confMgr = ConfMgr.getInstance();
        CmmUser myself = _confMgr.getMyself();
        return myself != null && myself.isHost();
  }

    /**
     * confApi selects the source: the conference status object, which gives false when it is
     * missing, or PTApp's call-out state.
     */
    private boolean isDialOutActive(boolean confApi) {
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING) {
            return false;
        } else {
            if (confApi) {
                CmmConfStatus _confstatus = ConfMgr.getInstance().getConfStatusObj();
                return _confstatus != null && _confstatus.isCallOutInProgress();
            } else {
                return PTApp.getInstance().isCallOutInProgress(null);
            }
        }
    }
    //获取会议中的拨出状态
    private int getDialOutStatus(boolean confApi) {
        // Returns 0 outside a meeting or when the conference status object is missing; the
        // conference path reads getCallMeStatus.
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING) {
            return 0;
        } else {
            if (confApi) {
                CmmConfStatus _confStatus = ConfMgr.getInstance().getConfStatusObj();
                return _confStatus != null ? _confStatus.getCallMeStatus() : 0;
            } else {
                return PTApp.getInstance().getCallOutStatus();
            }
        }
    }

    /**
     * True when either source reports an active dial-out with a non-zero status; the conference
     * source is checked first. For example, an inactive conference path and an active PTApp path
     * with status 2 give true.
     */
    public boolean isDialOutInProgress() {
        return this.isDialOutActive(true) && this.getDialOutStatus(true) != 0 ||
                this.isDialOutActive(false) && this.getDialOutStatus(false) != 0;
    }
    //判读是否支持拨出
    public boolean isDialoutSupported() {
        // All of these must hold: in a meeting, a conference context exists, the meeting item
        // exists, the call-out support type is non-zero and telephony is not turned off.
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING) {
            return false;
        }
        //获取当前会议信息
        ConfMgr confMgr = ConfMgr.getInstance();
        CmmConfContext confContext = confMgr.getConfContext();
        if(confContext == null) {
            return false;
        }

        MeetingInfoProtos.MeetingInfoProto meetingInfoProto = confContext.getMeetingItem();

        if(meetingInfoProto == null) {
            return false;
        }
        //判断是否支持拨出
        if(meetingInfoProto.getSupportCallOutType() == 0)
        {
            return false;
        }

        return !meetingInfoProto.getTelephonyOff();
    }
    //判断是否支持邀请会议室系统
    public boolean isInviteRoomSystemSupported() {
        // Needs the same meeting, context and meeting-item checks as dial-out, then returns the
        // item's H.323 flag.
        if(this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_INMEETING) {
            return false;
        } else {
            ConfMgr confMgr = ConfMgr.getInstance();
            CmmConfContext confContext = confMgr.getConfContext();
            if(confContext == null) {
                return false;
            }

            MeetingInfoProtos.MeetingInfoProto meetingInfoProto = confContext.getMeetingItem();

            if(meetingInfoProto == null) {
                return false;
            }

            return meetingInfoProto.getIsH323Enabled();
        }
    }

    /**
     * Starts from the current status, so an unlisted code produces no change because
     * notifyMeetingStatus drops an equal status. Codes 2, 5 and 11 report CONNECTING and set
     * connecting.
     */
    private boolean handleConfStatusChanged(int status) {
        MeetingStatus newStatus = this.meetingStatus;
        switch(status) {
            case 2:
            case 5:
            case 11:
                this.connecting = true;
                newStatus = MeetingStatus.MEETING_STATUS_CONNECTING;
                break;
            case 16:
                newStatus = MeetingStatus.MEETING_STATUS_DISCONNECTING;
                break;
            case 23:
                newStatus = MeetingStatus.MEETING_STATUS_RECONNECTING;
                break;
            case 18:
                newStatus = MeetingStatus.MEETING_STATUS_WEBINAR_PROMOTE;
                break;
            case 19:
                newStatus = MeetingStatus.MEETING_STATUS_WEBINAR_DEPROMOTE;
                break;

        }

        this.notifyMeetingStatus(newStatus, 0, 0);
        return true;
    }

    private void onDialOutStatus(int status) {
        this.notifyDialOutListeners(status);
    }

    /**
     * Event 39 reports meeting entry at once and returns without touching eventFlags. Events 5, 6,
     * 8 and 62 each add one bit. For example, 8, then 62, then 6 give 7 and report nothing; event
     * 5 then makes 15, and entry is reported. WaitingRoomHelper decides between the waiting room
     * and the meeting.
     */
    private boolean handleConfEvent(int eventCode, long data) {
        boolean handled = false;
        switch(eventCode) {
            case 39:
                MeetingStatus newStatus = WaitingRoomHelper.isEnabled() ? MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM :
                        MeetingStatus.MEETING_STATUS_INMEETING;
                this.notifyMeetingStatus(newStatus, 0, 0);
                return true;
            case 5:
                eventFlags |= FLAG_RESERVED;
                handled = true;
                break;
            case 6:
                eventFlags |= FLAG_MEDIA_READY;
                handled = true;
                break;
            case 8:
                eventFlags |= FLAG_CONNECTED;
                handled = true;
                break;
            case 62:
                eventFlags |= FLAG_JOINED;
                handled = true;
                break;

        }

        //四个事件都收到后才视为已进入会议
        if(handled) {
            if(isAllFlagsSet(eventFlags)) {
                MeetingStatus newStatus = WaitingRoomHelper.isEnabled() ? MeetingStatus.MEETING_STATUS_IN_WAITING_ROOM :
                        MeetingStatus.MEETING_STATUS_INMEETING;
                // Flags are cleared before the notification so that a later round of all four
                // events can report entry again.
                eventFlags = 0;
                this.notifyMeetingStatus(newStatus, 0, 0);
            }
        }

        // Event 105 sends data to the dial-out listeners; the cast keeps only the low 32 bits of
        // the long.
        if(eventCode == 105) {
            this.notifyDialOutListeners((int) data);
        }

        return true;
    }
    //开始会议
    public int startMeetingWithParams(Context context, StartMeetingParams params, MeetingOptions options) {
        //获取会议状态
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_IDLE) {
            return 101;
 //检验参数的合法性
        } else if (context != null && params != null) {
            // Without login, only StartMeetingParamsWithoutLogin is accepted.
            if (!this.zoomSdk.isLoggedIn() && !(params instanceof StartMeetingParamsWithoutLogin)) {
                return 99;
   //判断是否存在meetingNo 和 vanityID 这两个参数，如果存在则返回99，表示会议启动失败
            } else if (!ZmStringUtils.isEmptyOrNull(params.meetingNo) &&
                    !ZmStringUtils.isEmptyOrNull(params.vanityID)) {
                return 99;
            } else {
                //判断params参数是否StartMeetingParamsWithoutLogin实例的对象
                boolean isStartWithParamsWithoutLogin =
                        params instanceof StartMeetingParamsWithoutLogin;
                //判断参数isStartWithParamsWithoutLogin 是否为true 且 params.meetingNo 参数的合法性
                if (isStartWithParamsWithoutLogin &&
                        ((StartMeetingParamsWithoutLogin)params).userType == 0 &&
                        !ZmStringUtils.isEmptyOrNull(params.meetingNo)) {
                    try {
                        if (Long.parseLong(params.meetingNo) == 0L &&
                                ZmStringUtils.isEmptyOrNull(params.vanityID)) {
                            return 99;
                        }
                    } catch (Exception e) {
                        return 99;
                    }
                }
                //创建StringBuilder对象
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(getUriScheme(context) + "://");
                stringBuilder.append(this.zoomSdk.getDomain());
                stringBuilder.append("/start?");
                stringBuilder.append("confno=");
                // The meeting number is appended raw. A vanity ID gives
                // "confno=0&sdkVanityID=<id>" without encoding, and with neither value set the URI
                // gets "confno=0".
                if (!ZmStringUtils.isEmptyOrNull(params.meetingNo)) {
                    stringBuilder.append(params.meetingNo);
                } else if (!ZmStringUtils.isEmptyOrNull(params.vanityID)) {
                    appendParam("0&sdkVanityID=", params.vanityID, stringBuilder);
                } else {
                    stringBuilder.append("0");
                }

                int stype;
                // The without-login path needs a meeting number or vanity ID (else 99), a
                // logged-out SDK (else 101), and non-empty userId, access token and display name
                // (else 99).
                if (isStartWithParamsWithoutLogin) {
                    if (!ZmStringUtils.isEmptyOrNull(params.meetingNo) ||
                            !ZmStringUtils.isEmptyOrNull(params.vanityID)) {
                        if (this.zoomSdk.isLoggedIn()) {
                            return 101;
                        }

                        StartMeetingParamsWithoutLogin paramsWithoutLogin =
                                (StartMeetingParamsWithoutLogin)params;
                        if (!ZmStringUtils.isEmptyOrNull(paramsWithoutLogin.userId) &&
                                !ZmStringUtils.isEmptyOrNull(paramsWithoutLogin.zoomAccessToken) &&
                                !ZmStringUtils.isEmptyOrNull(paramsWithoutLogin.displayName)) {
                            if (paramsWithoutLogin.userType != 0 && paramsWithoutLogin.userType != 1 &&
                                    paramsWithoutLogin.userType != 2 && paramsWithoutLogin.userType != 3 &&
                                    paramsWithoutLogin.userType != 4 && paramsWithoutLogin.userType != -1) {
                                StringBuilder invalidTypeMessage = new StringBuilder();
                                invalidTypeMessage.append("StartMeetingParamsWithoutLogin: invalid userType: ");
                                invalidTypeMessage.append(paramsWithoutLogin.userType);
                                return 99;
                            } else {
                                StringBuilder stypeBuilder = new StringBuilder();
                                // The user type maps to stype as 0→99, 1→100, 2→0, 3→2, 4→101, and
                                // -1→102 through default; for example, userType 3 adds "&stype=2".
                                switch(paramsWithoutLogin.userType) {
                                    case 0:
                                        stype = 99;
                                        break;
                                    case 1:
                                        stype = 100;
                                        break;
                                    case 2:
                                        stype = 0;
                                        break;
                                    case 3:
                                        stype = 2;
                                        break;
                                    case 4:
                                        stype = 101;
                                        break;
                                    default:
                                        stype = 102;
                                }

                                stypeBuilder.append(stype);
                                appendParam("&stype=", stypeBuilder.toString(), stringBuilder);
                                // userId is sent twice, as sid and uid, and neither it nor the
                                // token is encoded. The display name has its newlines removed and
                                // is then encoded.
                                appendParam("&sid=", paramsWithoutLogin.userId, stringBuilder);
                                appendParam("&uid=", paramsWithoutLogin.userId, stringBuilder);
                                appendParam("&zak=", paramsWithoutLogin.zoomAccessToken, stringBuilder);

                                try {
                                    appendParam("&uname=", URLEncoder.encode(paramsWithoutLogin.displayName.replaceAll("\n", ""), "UTF-8"), stringBuilder);
                                } catch (UnsupportedEncodingException e) {
                                    return 100;
                                }

                            }
                        } else {
                            return 99;
                        }
                    } else {
                        return 99;
                    }
                } else if (!(params instanceof StartMeetingParams)) {
                    return 99;
                } else if (!this.zoomSdk.isLoggedIn()) {
                    return 101;
                }

                // Options come after the identity parameters; null options add at most the
                // watermark flag.
                appendOptions(options, stringBuilder);

                Uri uri;
                try {
                    // A parse failure returns 100. A result of 0 only means the launch was issued,
                    // and later status changes come through the callbacks.
                    uri = Uri.parse(stringBuilder.toString());
                } catch (Exception e) {
                    return 100;
                }

                launchUri(context, uri);
                return 0;
            }
        } else {
            return 99;
        }
    }
    //加入会议
    public int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions opts) {
        //判断状态是否是Idle
        if (this.getMeetingStatus() != MeetingStatus.MEETING_STATUS_IDLE) {
            return 101;
        } else if (context != null && params != null &&
                (!ZmStringUtils.isEmptyOrNull(params.meetingNo) || !ZmStringUtils.isEmptyOrNull(params.vanityID))) {
            //判断是否同时存在MeetingNo 和 vanityID
            if (!ZmStringUtils.isEmptyOrNull(params.meetingNo) && !ZmStringUtils.isEmptyOrNull(params.vanityID)) {
                return 99;
            } else {
                // The meeting number must parse to a non-zero long. If parsing fails, the value
                // stays 0, so "12345" passes while "12a" or "0" returns 99.
                if (!ZmStringUtils.isEmptyOrSpace(params.meetingNo)) {
                    long longMeetingNO = 0;
                    try {
                        longMeetingNO = Long.parseLong(params.meetingNo);
                    } catch (NumberFormatException e) {
                    }
                //判断longMeetingNO 是否为合法的会议号码
                    if (longMeetingNO == 0) {
                        return 99;
                    }
                }
            //创建StringBuilder对象
                StringBuilder sUri = new StringBuilder();
            //生成Uri
                sUri.append(getUriScheme(context) + "://");
                sUri.append(this.zoomSdk.getDomain());
                sUri.append("/join?confno=");
                // The vanity ID form sends "confno=0&sdkVanityID=" followed by the raw ID.
                if (!ZmStringUtils.isEmptyOrSpace(params.vanityID)) {
                    sUri.append("0&sdkVanityID=");
                    sUri.append(params.vanityID);
                } else {
                    sUri.append(params.meetingNo);
                }

                // The uname key is always present and is left empty when displayName is null.
                sUri.append("&uname=");

                try {
                    if (params.displayName != null) {
                        sUri.append(URLEncoder.encode(params.displayName.replaceAll("\n", ""), "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    return 100;
                }

                if (!ZmStringUtils.isEmptyOrNull(params.password)) {
                    sUri.append("&pwd=");

                    try {
                        sUri.append(URLEncoder.encode(params.password, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        return 100;
                    }
                }

                if (!ZmStringUtils.isEmptyOrNull(params.webinarToken)) {
                    sUri.append("&tk=");

                    try {
                        sUri.append(URLEncoder.encode(params.webinarToken, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        return 100;
                    }
                }

                if (params != null && params instanceof JoinMeetingParam4WithoutLogin) {
                    JoinMeetingParam4WithoutLogin wParams = (JoinMeetingParam4WithoutLogin)params;
                    // The access token is appended unencoded under the key as written.
                    if (!ZmStringUtils.isEmptyOrNull(wParams.zoomAccessToken)) {
                        sUri.append("&toke4enfrocelogin=");
                        sUri.append(wParams.zoomAccessToken);
                    }
                }

                // Options come last, so the zc value and other flags follow all join parameters.
                appendOptions(opts, sUri);
                StringBuilder logMessage = new StringBuilder();
                logMessage.append("joinMeetingWithParams: sUri=");
                logMessage.append(sUri);

                Uri uri;
                try {
                    uri = Uri.parse(sUri.toString());
                } catch (Exception e) {
                    return 100;
                }
                //跳转activity
                launchUri(context, uri);
                return 0;
            }
        } else {
            return 99;
        }
    }

    private static void launchUri(Context context, Uri uri) {
        // The activity path is used unless PTApp enables customized UI and the
        // "sdk_use_customized_meeting_ui" preference is true. The activity gets VIEW, BROWSABLE
        // and FLAG_ACTIVITY_NEW_TASK, so a non-Activity context can start it. The other path marks
        // the conference UI as preloaded and hands the URI string to Mainboard.
        if (!PTApp.getInstance().isSdkEnableCustomizedUI() || !PreferenceUtil.readBooleanValue("sdk_use_customized_meeting_ui", false)) {
            Intent intent = new Intent(context, JoinByURLActivity.class);
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            context.startActivity(intent);
        } else {
            VideoBoxApplication.getInstance().setConfUIPreloaded(true);
            Mainboard.getMainboard().notifyUrlAction(uri.toString());
        }

    }

    //该函数的作用是将用户类型映射为一个整数值
     private static int mapUserType(int userType) {
        // Uses the same table as the inline stype switch in startMeetingWithParams; every result
        // fits in a byte, and -1 or any other unlisted type gives 102.
        byte inputUserType;
        switch(userType) {
            case 0:
                inputUserType = 99;
                break;
            case 1:
                inputUserType = 100;
                break;
            case 2:
                inputUserType = 0;
                break;
            case 3:
                inputUserType = 2;
                break;
            case 4:
                inputUserType = 101;
                break;
            default:
                inputUserType = 102;
        }

        return inputUserType;
    }
}
