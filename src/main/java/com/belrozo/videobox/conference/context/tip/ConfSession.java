package com.belrozo.videobox.conference.context.tip;

import android.content.Intent;

import com.belrozo.videobox.conference.context.ConfContextManager;
import com.belrozo.videobox.conference.context.ZmContextGroupSessionType;
import com.belrozo.videobox.conference.model.message.ConfInnerMsg;
import com.belrozo.videobox.conference.model.message.ConfUICommand;
import com.belrozo.videobox.conference.model.session.SessionConfig;
import com.belrozo.videobox.conference.model.session.SessionContext;

import us.zoom.androidlib.app.ZMActivity;

/**
 * A part of the meeting screen that lives from onStart to onStop of its activity and takes the
 * UI commands and inner messages it registers for.
 */
public abstract class ConfSession {
    protected final SessionConfig config;
    protected final SessionContext sessionContext;
    protected ZMActivity activity;
    protected ConfContextManager confUICmdRegistry;
    protected ConfContextManager confInnerMsgRegistry;

    public ConfSession(SessionConfig config, SessionContext sessionContext) {
        this.config = config;
        this.sessionContext = sessionContext;
    }

    public void onStart(ZMActivity activity, ZmContextGroupSessionType groupType) {
        this.activity = activity;
        confUICmdRegistry = ConfContextManager.getInstance();
        confInnerMsgRegistry = ConfContextManager.getInstance();
    }

    public void onStop(ZMActivity activity) {
        this.activity = null;
    }

    public boolean onActivityResult(ZMActivity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public <T> boolean handleInnerMsg(ConfInnerMsg<T> msg) {
        return false;
    }

    public <T> boolean handleUICommand(ConfUICommand<T> cmd) {
        return false;
    }
}
