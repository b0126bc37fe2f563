package com.belrozo.videobox.ptapp.mm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Stand-in for the messenger's chat session: its messages in arrival order, with a one-to-one
// buddy or as a group.
public class ZoomChatSession {
    private final ZoomBuddy sessionBuddy;
    private final boolean group;
    private final List<ZoomMessage> messages = new ArrayList<>();
    private final Set<String> markUnreadIds = new HashSet<>();
    public boolean hideTopPinMessage;

    public ZoomChatSession(ZoomBuddy sessionBuddy, boolean group) {
        this.sessionBuddy = sessionBuddy;
        this.group = group;
    }

    /** A message arrives; a reply counts towards its thread's replies. */
    public void addMessage(ZoomMessage message) {
        messages.add(message);
        ZoomMessage root = message.isComment() ? getMessageById(message.getThreadID()) : null;
        if (root != null) {
            root.totalCommentsCount++;
        }
    }

    public void markUnread(String messageId) {
        markUnreadIds.add(messageId);
    }

    public List<ZoomMessage> getMessages() {
        return messages;
    }

    public ZoomMessage getMessageById(String messageId) {
        for (ZoomMessage message : messages) {
            if (message.getMessageID().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    public boolean isMessageMarkUnread(String messageId) {
        return markUnreadIds.contains(messageId);
    }

    public boolean isGroup() {
        return group;
    }

    public ZoomBuddy getSessionBuddy() {
        return sessionBuddy;
    }

    public boolean isNeedHideTopPinMessage() {
        return hideTopPinMessage;
    }
}
