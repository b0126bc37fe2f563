package com.belrozo.videobox.ptapp.mm;

import com.belrozo.videobox.ptapp.ThreadDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the native messenger engine: contacts, groups and chat sessions held in memory.
public class ZoomMessenger {
    private final Map<String, ZoomChatSession> sessions = new HashMap<>();
    private final Map<String, ZoomBuddy> buddies = new HashMap<>();
    private final Map<String, ZoomGroup> groups = new HashMap<>();
    private final ThreadDataProvider threadDataProvider = new ThreadDataProvider();
    private ZoomBuddy myself;

    public void setMyself(ZoomBuddy myself) {
        this.myself = myself;
        addBuddy(myself);
    }

    public void addBuddy(ZoomBuddy buddy) {
        buddies.put(buddy.getJid(), buddy);
    }

    public void addGroup(String groupId, ZoomGroup group) {
        groups.put(groupId, group);
    }

    public void addSession(String sessionId, ZoomChatSession session) {
        sessions.put(sessionId, session);
    }

    public ZoomBuddy getMyself() {
        return myself;
    }

    public ZoomChatSession findSessionById(String sessionId) {
        return sessions.get(sessionId);
    }

    public ZoomChatSession getSessionById(String sessionId) {
        return sessions.get(sessionId);
    }

    public ZoomGroup getGroupById(String groupId) {
        return groups.get(groupId);
    }

    public ZoomBuddy getBuddyWithJID(String jid) {
        return buddies.get(jid);
    }

    public ThreadDataProvider getThreadDataProvider() {
        return threadDataProvider;
    }

    /** Ids of my messages in the session that could not be sent. */
    public List<String> getSendFailedMessages(String sessionId) {
        List<String> ids = new ArrayList<>();
        ZoomChatSession session = sessions.get(sessionId);
        if (session != null) {
            for (ZoomMessage message : session.getMessages()) {
                if (message.sendFailed) {
                    ids.add(message.getMessageID());
                }
            }
        }
        return ids;
    }

    /** Decodes an end-to-end message; here the key is always at hand, so it ends decoded (7). */
    public void e2eTryDecodeMessage(String sessionId, String messageId) {
        ZoomChatSession session = sessions.get(sessionId);
        ZoomMessage message = session == null ? null : session.getMessageById(messageId);
        if (message != null) {
            message.messageState = 7;
        }
    }
}
