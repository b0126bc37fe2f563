package com.belrozo.videobox.conference.context;

import com.belrozo.videobox.confapp.SdkConfUIBridge;
import com.belrozo.videobox.conference.context.tip.ConfSession;
import com.belrozo.videobox.conference.model.data.StatusChangeBean;
import com.belrozo.videobox.conference.model.message.ConfInnerMsg;
import com.belrozo.videobox.conference.model.message.ConfUICommand;
import com.belrozo.videobox.conference.model.message.ZmConfInnerMsgType;
import com.belrozo.videobox.conference.model.message.ZmConfUICmdType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import us.zoom.androidlib.app.ZMActivity;

/**
 * Routes conference UI commands and inner messages to the sessions registered for their type.
 * The engine's status changes arrive as CONF_CMD_STATUS_CHANGED commands.
 */
public class ConfContextManager {
    private static ConfContextManager instance;
    private final Map<ZmConfUICmdType, Set<ConfSession>> uiCmdSessions = new EnumMap<>(ZmConfUICmdType.class);
    private final Map<ZmConfInnerMsgType, Set<ConfSession>> innerMsgSessions = new EnumMap<>(ZmConfInnerMsgType.class);

    public static synchronized ConfContextManager getInstance() {
        if (instance == null) {
            instance = new ConfContextManager();
        }
        return instance;
    }

    private ConfContextManager() {
        SdkConfUIBridge.getInstance().addListener(new SdkConfUIBridge.SimpleSDKConfUIListener() {
            @Override
            public boolean onConfStatusChanged2(int status, long value) {
                return sendUICommand(new ConfUICommand<>(ZmConfUICmdType.CONF_CMD_STATUS_CHANGED, new StatusChangeBean(status, value)));
            }
        });
    }

    public void addConfUICommands(ConfSession session, Set<ZmConfUICmdType> types) {
        for (ZmConfUICmdType type : types) {
            sessionsOf(uiCmdSessions, type).add(session);
        }
    }

    public void removeConfUICommands(ConfSession session, Set<ZmConfUICmdType> types) {
        for (ZmConfUICmdType type : types) {
            sessionsOf(uiCmdSessions, type).remove(session);
        }
    }

    public void addConfInnerMsgTypes(ConfSession session, Set<ZmConfInnerMsgType> types) {
        for (ZmConfInnerMsgType type : types) {
            sessionsOf(innerMsgSessions, type).add(session);
        }
    }

    public void removeConfInnerMsgTypes(ConfSession session, Set<ZmConfInnerMsgType> types) {
        for (ZmConfInnerMsgType type : types) {
            sessionsOf(innerMsgSessions, type).remove(session);
        }
    }

    /** Offers the message to the registered sessions until one handles it. */
    public <T> boolean sendInnerMsg(ZMActivity activity, ConfInnerMsg<T> msg) {
        for (ConfSession session : new ArrayList<>(sessionsOf(innerMsgSessions, msg.getType()))) {
            if (session.handleInnerMsg(msg)) {
                return true;
            }
        }
        return false;
    }

    public <T> boolean sendUICommand(ConfUICommand<T> cmd) {
        List<ConfSession> sessions = new ArrayList<>(sessionsOf(uiCmdSessions, cmd.getType()));
        for (ConfSession session : sessions) {
            if (session.handleUICommand(cmd)) {
                return true;
            }
        }
        return false;
    }

    private static <K> Set<ConfSession> sessionsOf(Map<K, Set<ConfSession>> map, K type) {
        Set<ConfSession> sessions = map.get(type);
        if (sessions == null) {
            sessions = new LinkedHashSet<>();
            map.put(type, sessions);
        }
        return sessions;
    }
}
