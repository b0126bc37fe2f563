/*
 * Conference session that, while started, subscribes to status-change UI commands and
 * SHOW_MESSAGE_TIP inner messages, registering in onStart and unregistering the same sets in
 * onStop. A successful result for request 1011 shows a vote-submitted tip and sends an
 * ANNOUNCE_TEXT_IN_UI message for the poll button. A status change whose command is 49 schedules a
 * live-stream start timeout action on the activity's event queue. Anything not handled here is
 * passed to the superclass.
 */
package com.belrozo.videobox.conference.context.tip;

import android.app.Activity;
import android.content.Intent;

import com.belrozo.videobox.confapp.TipMessageType;
import com.belrozo.videobox.conference.context.ConfContextManager;
import com.belrozo.videobox.conference.context.ZmContextGroupSessionType;
import com.belrozo.videobox.conference.model.data.StatusChangeBean;
import com.belrozo.videobox.conference.model.data.ui.AnnounceTextData;
import com.belrozo.videobox.conference.model.message.ConfInnerMsg;
import com.belrozo.videobox.conference.model.message.ConfUICommand;
import com.belrozo.videobox.conference.model.message.ZmConfInnerMsgType;
import com.belrozo.videobox.conference.model.message.ZmConfUICmdType;
import com.belrozo.videobox.conference.model.session.SessionConfig;
import com.belrozo.videobox.conference.model.session.SessionContext;
import com.belrozo.videobox.view.MessageTip;

import java.util.HashMap;
import java.util.HashSet;

import us.zoom.androidlib.app.ZMActivity;
import us.zoom.androidlib.util.EventAction;
import us.zoom.androidlib.util.EventTaskManager;
import us.zoom.androidlib.util.IUIElement;
import us.zoom.androidlib.util.ZMLog;
import us.zoom.videomeetings.R;

public final class TipSession extends ConfSession {
    private static final String TAG = "ZmTipSession";
    /**
     * The same static sets are passed to both add and remove calls, so unregistration always
     * matches registration.
     */
    private static final HashSet<ZmConfInnerMsgType> innerMsgTypes = new HashSet();
    private HashMap<TipMessageType, MessageTip> tipViewsByType = new HashMap();
    private static final HashSet<ZmConfUICmdType> uiCmdTypes;

    public TipSession(SessionConfig conf, SessionContext sessionContext) {
        super(conf, sessionContext);
    }

    @Override
    public final void onStart(ZMActivity activity, ZmContextGroupSessionType groupId) {
        super.onStart(activity, groupId);
        // Throws NullPointerException when either registry is missing, after the superclass call
        // has already run.
        if (this.confUICmdRegistry == null) {
            throw new NullPointerException("addConfUICommands");
        }
        this.confUICmdRegistry.addConfUICommands(this, uiCmdTypes);
        if (this.confInnerMsgRegistry == null) {
            throw new NullPointerException("addConfInnerMsgTypes");
        }
        this.confInnerMsgRegistry.addConfInnerMsgTypes(this, innerMsgTypes);
    }

    @Override
    public final void onStop(ZMActivity activity) {
        super.onStop(activity);
        if (this.confUICmdRegistry == null) {
            throw new NullPointerException("removeConfUICommands");
        }
        this.confUICmdRegistry.removeConfUICommands(this, uiCmdTypes);
        if (this.confInnerMsgRegistry == null) {
            throw new NullPointerException("removeConfInnerMsgTypes");
        }
        this.confInnerMsgRegistry.removeConfInnerMsgTypes(this, innerMsgTypes);
    }

    @Override
    public final boolean onActivityResult(ZMActivity activity, int requestCode, int resultCode, Intent data) {
        // Without an activity, no result is handled, not even by the superclass.
        if (this.activity == null) {
            return false;
        } else {
            // Results other than RESULT_OK pass straight to the superclass.
            if (resultCode == Activity.RESULT_OK) {
                switch(requestCode) {
                    case 1011:
                        // Passes TIP_VOTE_SUBMITTED's name with the message text and tick icon;
                        // the announcement that follows reuses that text for the poll button.
                        MessageTip.show(this.activity, this.activity.getSupportFragmentManager(), TipMessageType.TIP_VOTE_SUBMITTED.name(), R.string.zm_polling_msg_vote_submited, R.drawable.zm_ic_tick);
                        ConfContextManager.getInstance().sendInnerMsg(activity, new ConfInnerMsg<>(ZmConfInnerMsgType.ANNOUNCE_TEXT_IN_UI, new AnnounceTextData(R.id.btnPoll, R.string.zm_polling_msg_vote_submited)));
                        return true;
                }
            }

            return super.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public final <T> boolean handleInnerMsg(ConfInnerMsg<T> event) {
        ZMLog.d(this.getClass().getName(), "handleInnerMsg cmd=%s mActivity=" + this.activity, new Object[]{event.toString()});
        ZmConfInnerMsgType type = event.getType();
        if (type == ZmConfInnerMsgType.SHOW_MESSAGE_TIP) {
            // SHOW_MESSAGE_TIP is claimed only while an activity is attached; with no activity it
            // returns false without reaching the superclass.
            return this.activity != null;
        } else {
            return super.handleInnerMsg(event);
        }
    }

    @Override
    public final <T> boolean handleUICommand(ConfUICommand<T> cmd) {
        ZMLog.d(this.getClass().getName(), "handleUICommand cmd=%s", new Object[]{cmd.toString()});
        ZmConfUICmdType type = cmd.getType();
        Object data = cmd.getData();
        if (type == ZmConfUICmdType.CONF_CMD_STATUS_CHANGED && data instanceof StatusChangeBean) {
            StatusChangeBean statusChangeBean = (StatusChangeBean)data;
            // Only status command 49 is taken here; its value is narrowed to an int and passed as
            // the retry count, and other status changes fall through to the superclass.
            if (statusChangeBean.getCmd() == 49) {
                this.onLiveStreamStartTimeOut((int)statusChangeBean.getValue());
                return true;
            }
        }

        return super.handleUICommand(cmd);
    }

    private void onLiveStreamStartTimeOut(final int retryCount) {
        ZMLog.i("ZmTipSession", "sinkLiveStreamStartTimeOut");
        if (this.activity != null) {
            EventTaskManager eventTaskManager = this.activity.getEventTaskManager();
            // The action is queued only when both an activity and its event task manager exist;
            // otherwise the timeout is dropped.
            if (eventTaskManager != null) {
                eventTaskManager.pushLater(new EventAction("sinkLiveStreamStartTimeOut") {
                    public void run(IUIElement listener) {
                    }
                });
            }

        }
    }

    static {
        innerMsgTypes.add(ZmConfInnerMsgType.SHOW_MESSAGE_TIP);
        uiCmdTypes = new HashSet();
        uiCmdTypes.add(ZmConfUICmdType.CONF_CMD_STATUS_CHANGED);
    }
}
