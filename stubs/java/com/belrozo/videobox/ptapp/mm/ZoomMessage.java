package com.belrozo.videobox.ptapp.mm;

// Stand-in for the messenger's record of one chat message. A reply (comment) names the thread it
// belongs to; sendFailed marks a message of mine that could not be sent.
public class ZoomMessage {
    private final String messageId;
    private final String senderId;
    private final String body;
    private final long serverSideTime;
    public String threadId;
    public int messageType;
    public int messageState;
    public boolean unread;
    public boolean sendFailed;
    public boolean e2e;
    public boolean atMe;
    public boolean atAll;
    int totalCommentsCount;

    public static class FileID {
        public String fileWebID;
    }

    public ZoomMessage(String messageId, String senderId, String body, long serverSideTime) {
        this.messageId = messageId;
        this.senderId = senderId;
        this.body = body;
        this.serverSideTime = serverSideTime;
    }

    public String getMessageID() {
        return messageId;
    }

    public String getSenderID() {
        return senderId;
    }

    public String getBody() {
        return body;
    }

    public long getServerSideTime() {
        return serverSideTime;
    }

    public int getMessageType() {
        return messageType;
    }

    public boolean isComment() {
        return threadId != null;
    }

    public String getThreadID() {
        return threadId;
    }

    public int getTotalCommentsCount() {
        return totalCommentsCount;
    }

    public boolean isUnread() {
        return unread;
    }

    public boolean isE2EMessage() {
        return e2e;
    }

    /** 7 to 9 once an end-to-end message is decoded or has failed to decode. */
    public int getMessageState() {
        return messageState;
    }

    public boolean isAtMe() {
        return atMe;
    }

    public boolean isAtAll() {
        return atAll;
    }
}
