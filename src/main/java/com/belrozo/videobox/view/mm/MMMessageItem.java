package com.belrozo.videobox.view.mm;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.belrozo.videobox.ptapp.mm.BuddyNameUtil;
import com.belrozo.videobox.ptapp.mm.MMFileContentMgr;
import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomMessage;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.view.IMAddrBookItem;

import java.util.ArrayList;
import java.util.List;

import us.zoom.androidlib.utils.ZmCollectionsUtils;
import us.zoom.androidlib.utils.ZmStringUtils;

/**
 * One row of a chat session: a message, or a time header, the new-message mark or the loading
 * row that the list adds.
 */
public class MMMessageItem {
    /**
     * These three values mark rows the list makes itself, and MMMessageTextView switches on them
     * to pick a label; any other messageType is treated as a message with a sender and body.
     */
    public static final int MSG_TYPE_TIME = 19;
    public static final int MSG_TYPE_NEW_MSG_MARK = 36;
    public static final int MSG_TYPE_LOADING = 40;

    public String messageId;
    public String sessionId;
    public String fromJid;
    public String senderName;
    public CharSequence message;
    public String markUnreadId;
    public String threadId;
    public String fileWebId;
    public String baseMessageId;
    public List<ZoomMessage.FileID> fileIds;
    public long messageSequence;
    public long displayTime;
    public long createTime;
    public long replyCount;
    public long replyMarkTime;
    public int messageType;
    public int sessionType;
    public int hasCommentsOdds;
    public int markUnreadCount;
    public int atAllCount;
    public int atMeCount;
    public boolean isHighlighted;
    public boolean isThread;
    public boolean isLatestFlagged;
    public boolean firstRowFlag;
    public boolean mergedWithPrevious;
    public boolean hasFailedReplies;
    public boolean isPinned;
    public boolean isUnread;
    public boolean isComeFromMe;
    public String pinner;
    /**
     * Starts empty and is handed out directly by getCommentItems, so callers add and remove
     * replies on this same list.
     */
    private final List<MMMessageItem> commentItems = new ArrayList<>();

    public boolean isRead() {
        return !isUnread;
    }

    public boolean isSentByMe() {
        return isComeFromMe;
    }

    /** A message carrying a file is drawn in a bubble of its own, never merged with its neighbours. */
    public boolean needsSeparateBubble() {
        // True when either a file web id is set or the file id list has at least one entry; for
        // example, a null fileWebId with a one-element fileIds still needs its own bubble.
        return !ZmStringUtils.isEmptyOrNull(fileWebId) || !ZmCollectionsUtils.isCollectionEmpty(fileIds);
    }

    public List<MMMessageItem> getCommentItems() {
        return commentItems;
    }

    public void bindTo(RecyclerView.ViewHolder holder) {
        // A holder whose view is not an AbsMessageView is left unbound, with no error.
        if (holder.itemView instanceof AbsMessageView) {
            ((AbsMessageView) holder.itemView).setMessageItem(this);
        }
    }

    public static MMMessageItem fromZoomMessage(ZoomMessage msg, String sessionId, ZoomMessenger messenger,
                                                boolean checkBroadcast, boolean loadDetails, Context context,
                                                IMAddrBookItem addrBookItem, MMFileContentMgr fileContentMgr) {
        // A null message gives a null item, so callers must check the result.
        if (msg == null) {
            return null;
        }
        MMMessageItem item = new MMMessageItem();
        item.messageId = msg.getMessageID();
        // The unread marker is keyed by the message's own id.
        item.markUnreadId = msg.getMessageID();
        item.sessionId = sessionId;
        item.fromJid = msg.getSenderID();
        item.message = msg.getBody();
        item.threadId = msg.getThreadID();
        item.messageType = msg.getMessageType();
        // The server-side time serves as the sequence, the creation time and the display time, so
        // all three agree for a fresh item.
        item.messageSequence = msg.getServerSideTime();
        item.createTime = msg.getServerSideTime();
        item.displayTime = msg.getServerSideTime();
        item.replyCount = msg.getTotalCommentsCount();
        // Anything that is not a comment counts as a thread, so a reply item has isThread false.
        item.isThread = !msg.isComment();
        item.isUnread = msg.isUnread();
        // With no messenger, isComeFromMe stays false and senderName stays null, and the text row
        // then shows the body alone.
        if (messenger != null) {
            ZoomBuddy myself = messenger.getMyself();
            // A message counts as mine only when my own buddy exists and its JID matches the
            // sender's.
            item.isComeFromMe = myself != null && ZmStringUtils.isSameString(myself.getJid(), item.fromJid);
            ZoomBuddy sender = messenger.getBuddyWithJID(item.fromJid);
            if (sender != null) {
                item.senderName = BuddyNameUtil.getBuddyDisplayName(sender, addrBookItem);
            }
        }
        return item;
    }

    /**
     * The loading row takes the given time for all three time fields so it sorts where that time
     * falls, and it uses a fixed id that cannot clash with a server message id.
     */
    public static MMMessageItem createLoadingItem(long time) {
        MMMessageItem item = new MMMessageItem();
        item.messageId = "LOADING_ITEM_ID";
        item.messageType = MSG_TYPE_LOADING;
        item.createTime = time;
        item.displayTime = time;
        item.messageSequence = time;
        return item;
    }

    /**
     * The messageType argument is not used: every type gets an MMMessageTextView, and
     * createRichMessageView below does the same.
     */
    public static AbsMessageView createMessageView(Context context, int messageType) {
        return new MMMessageTextView(context);
    }

    public static AbsMessageView createRichMessageView(Context context, int messageType) {
        return new MMMessageTextView(context);
    }
}
