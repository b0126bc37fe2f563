package com.belrozo.videobox.util;

import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.ptapp.mm.ZoomChatSession;
import com.belrozo.videobox.ptapp.mm.ZoomMessage;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

import java.util.ArrayList;

/**
 * Unread replies of the threads in one chat session, read from the messenger.
 */
public class ThreadUnreadHelper {
    private final String sessionId;

    public ThreadUnreadHelper(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Ids of the unread replies in the thread that mention me or everyone. */
    public ArrayList<String> getAtMessageIds(String threadId) {
        ArrayList<String> ids = new ArrayList<>();
        for (ZoomMessage msg : unreadReplies(threadId)) {
            if (msg.isAtMe() || msg.isAtAll()) {
                ids.add(msg.getMessageID());
            }
        }
        return ids;
    }

    public int getUnreadCommentCount(String threadId) {
        return unreadReplies(threadId).size();
    }

    public boolean isAtMe(String messageId) {
        ZoomChatSession session = session();
        ZoomMessage msg = session == null ? null : session.getMessageById(messageId);
        return msg != null && msg.isAtMe();
    }

    private ArrayList<ZoomMessage> unreadReplies(String threadId) {
        ArrayList<ZoomMessage> replies = new ArrayList<>();
        ZoomChatSession session = session();
        if (session != null && threadId != null) {
            for (ZoomMessage msg : session.getMessages()) {
                if (msg.isComment() && msg.isUnread() && threadId.equals(msg.getThreadID())) {
                    replies.add(msg);
                }
            }
        }
        return replies;
    }

    private ZoomChatSession session() {
        ZoomMessenger messenger = PTApp.getInstance().getZoomMessenger();
        return messenger == null ? null : messenger.findSessionById(sessionId);
    }
}
