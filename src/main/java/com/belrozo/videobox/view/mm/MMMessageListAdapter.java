/*
 * Feeds a RecyclerView with a chat session's thread messages. Callers edit the held list
 * messageItems and then notify; the observer registered in the constructor turns each full change
 * into a rebuild of listItems, the rows actually shown. The rebuild merges rows from the same
 * sender, inserts time rows and a new-message mark, and leaves out messages that failed to send.
 * Those failed messages are tracked in two maps refreshed from the messenger and are appended at
 * the end, sorted by creation time. View types are the message type offset by one of two bases,
 * and creation and binding both dispatch on those ranges. When the session qualifies for a say-hi
 * prompt and has no rows, that single prompt replaces the list.
 */
package com.belrozo.videobox.view.mm;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrozo.videobox.ptapp.IMProtos;
import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.ptapp.ThreadDataProvider;
import com.belrozo.videobox.ptapp.mm.BuddyNameUtil;
import com.belrozo.videobox.ptapp.mm.MMFileContentMgr;
import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomChatSession;
import com.belrozo.videobox.ptapp.mm.ZoomGroup;
import com.belrozo.videobox.ptapp.mm.ZoomMessage;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;
import com.belrozo.videobox.util.ThreadUnreadHelper;
import com.belrozo.videobox.view.IMAddrBookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.zoom.androidlib.utils.ZmCollectionsUtils;
import us.zoom.androidlib.utils.ZmStringUtils;
import us.zoom.androidlib.utils.ZmUIUtils;
import us.zoom.videomeetings.R;

/**
 * Raw RecyclerView.Adapter: every holder created here is an ItemViewHolder, and onBindViewHolder
 * casts to that type.
 */
public class MMMessageListAdapter extends RecyclerView.Adapter {
    /**
     * An ordinary row's view type is this base plus its message type, so type 5 gives 10005;
     * values below the base go to the reply rows and the say-hi view.
     */
    public static final int messageViewTypeBase = 10000;
    /**
     * Rich rows use 10,000,000 plus the message type. Creation and binding test this base before
     * messageViewTypeBase, because every rich value is also above the smaller base.
     */
    public static final int richMessageViewTypeBase = messageViewTypeBase * 1000;
    public static final int moreReplyViewType = 2;
    public static final int addReplyViewType = 3;
    private Context context;
    @Nullable
    MMThreadsRecyclerView.ThreadsEventListener eventListener;
    /**
     * Held messages, oldest first as placed by insertMessageItem and addMessageItems. Changes here
     * show only after a notify triggers a rebuild of listItems.
     */
    private List<MMMessageItem> messageItems = new ArrayList<>();
    @Nullable
    private MMMessageItem newMessageMarkItem;
    private boolean newMessageMarkPending;
    /**
     * Rows actually shown, rebuilt from messageItems on each full data change. Positions passed in
     * by RecyclerView index this list, not messageItems.
     */
    private List<ListItem> listItems = new ArrayList<>();
    @Nullable
    private MMMessageItem headerMessage;
    /**
     * Set by setAtBottom; insertMessageItem reads it to decide whether an item older than
     * everything held is kept.
     */
    private boolean atBottom = false;
    private String sessionId;
    /**
     * When set, messages of type 58 produce no row.
     */
    private boolean skipSystemMessages;
    private boolean loadingFooterVisible = false;
    /**
     * Maps message id to item, both for messages that failed to send and for the root messages of
     * threads with failed replies.
     */
    private Map<String, MMMessageItem> failedMessageMap = new HashMap<>();
    /**
     * Maps a thread root id to a map from each failed reply id to its item.
     */
    private Map<String, Map<String, MMMessageItem>> failedReplyMap = new HashMap<>();

    private ThreadUnreadHelper commentHelper;
    private boolean checkBroadcast;
    private IMAddrBookItem addrBookItem;
    private boolean sayHiEnabled;
    private boolean firstRowFlag;
    /**
     * Read once in the constructor, and stays 0 if the messenger or thread provider is missing. A
     * value of 1 makes insertMessageItem replace in place; any nonzero value keeps roots with
     * failed replies at their timeline position.
     */
    private int threadSortType;
    @Nullable
    public String highlightMessageId;
    /**
     * Stays 0 until a row with highlightMessageId is first bound, which records the wall-clock
     * time.
     */
    public long highlightStartTime;
    @Nullable
    private IMProtos.PinMessageInfo pinMessageInfo;
    /**
     * Stores the id and resets the start time so the next bind restarts it. notifyItemChanged also
     * fires the observer's range callback, which refreshes that row's comment counts.
     */
    public void setHighlightMessageId(String messageId) {
        this.highlightMessageId = messageId;
        this.highlightStartTime = 0;

        if(ZmStringUtils.isEmptyOrSpace(messageId)){
            return;
        }

        // Index into listItems. The id may be absent when the message is not displayed, and then
        // nothing is redrawn.
        int idx = indexOfItemById(messageId);
        if(idx != -1){
            notifyItemChanged(idx);
        }
    }

    public void clearHighlight() {
        // State is cleared only while the highlighted message is still held in messageItems.
        // Otherwise highlightMessageId stays set, and rows matching it keep being highlighted on
        // bind.
        if(!ZmStringUtils.isEmptyOrNull(highlightMessageId)) {
            MMMessageItem msgItem = findMessageById(highlightMessageId);
            if(msgItem != null) {
                msgItem.isHighlighted = false;
                int idx = indexOfItemById(highlightMessageId);
                this.highlightStartTime = 0;
                this.highlightMessageId = null;
                if (idx != -1) {
                    notifyItemChanged(idx);
                }
            }
        }
    }

    public void setFirstRowFlag(boolean value) {
        this.firstRowFlag = value;
    }

    public void setCommentHelper(ThreadUnreadHelper commentHelper) {
        this.commentHelper = commentHelper;
    }

    /**
     * A change redraws every row, so each bind recomputes isPinned against the new guid; with no
     * held messages no redraw is requested.
     */
    public void setPinMessageInfo(@Nullable IMProtos.PinMessageInfo pinMessageInfo) {
        this.pinMessageInfo = pinMessageInfo;
        if (!us.zoom.androidlib.utils.ZmCollectionsUtils.isListEmpty(messageItems)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Asks the messenger to decode only when all of these are present: a session id, a messenger,
     * a session, a top pin the session does not hide, and a non-blank guid whose held ZoomMessage
     * isE2EPending accepts.
     */
    public void tryDecodePinnedMessage() {
        if (pinMessageInfo == null || ZmStringUtils.isEmptyOrNull(sessionId)) {
            return;
        }
        ZoomMessenger zoomMessenger = PTApp.getInstance().getZoomMessenger();
        if (zoomMessenger == null) {
            return;
        }
        ZoomChatSession zoomChatSession = zoomMessenger.findSessionById(sessionId);
        if (zoomChatSession == null) {
            return;
        }
        //is not top pin do not decode
        if (pinMessageInfo == null || !pinMessageInfo.getIsTopPin() || zoomChatSession.isNeedHideTopPinMessage()) {
            return;
        }
        IMProtos.MessageInfo messageInfo = pinMessageInfo.getMessage();
        if (messageInfo != null && !ZmStringUtils.isEmptyOrSpace(messageInfo.getGuid())) {
            ZoomMessage msg = zoomChatSession.getMessageById(messageInfo.getGuid());
            if (isE2EPending(msg)) {
                zoomMessenger.e2eTryDecodeMessage(sessionId, messageInfo.getGuid());
            }
        }
    }

    /**
     * True for a message whose isE2EMessage is true and whose state is none of 7, 8 or 9; a null
     * message is never pending.
     */
    private static boolean isE2EPending(ZoomMessage msg) {
        return msg != null
                && msg.isE2EMessage()
                && msg.getMessageState() != 7
                && msg.getMessageState() != 8
                && msg.getMessageState() != 9;
    }

    /**
     * Stable ids let RecyclerView keep views for rows whose message id survives a rebuild, because
     * getItemId hashes that id.
     */
    public MMMessageListAdapter(Context context, String sessionId) {
        super();
        this.context = context;
        this.sessionId = sessionId;
        setHasStableIds(true);
        // A full notifyDataSetChanged rebuilds all rows through refreshFailedMessages. A range
        // change recomputes reply badge counts for the rows in that range.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public final void onItemRangeChanged(int positionStart, int itemCount) {
                updateCommentCounts(positionStart, itemCount);
            }

            @Override
            public final void onChanged() {
                refreshFailedMessages();
            }
        });

        final ZoomMessenger zoomMessenger = PTApp.getInstance().getZoomMessenger();
        if (zoomMessenger == null) {
            return;
        }
        ThreadDataProvider provider = zoomMessenger.getThreadDataProvider();
        if (provider == null) {
            return;
        }
        threadSortType = provider.getThreadSortType();
    }

    /**
     * Leaving the bottom drops the mark when its sequence is greater than the displayTime of the
     * newest held message. For example, a mark of 900 with the newest at 800 clears it, while a
     * mark of 700 keeps it. Arriving at the bottom never changes the mark.
     */
    public void setAtBottom(boolean atBottom) {
        this.atBottom = atBottom;
        if (!atBottom && newMessageMarkItem != null) {
            if (!ZmCollectionsUtils.isCollectionEmpty(messageItems)
                    && newMessageMarkItem.messageSequence > messageItems.get(messageItems.size() - 1).displayTime) {
                newMessageMarkItem = null;
            }
        }
    }

    /**
     * Same test as setAtBottom without the bottom condition, and an empty list also clears the
     * mark. The mark row disappears only after a notify.
     */
    public void clearStaleNewMessageMark() {
        if (newMessageMarkItem == null) {
            return;
        }
        if (ZmCollectionsUtils.isCollectionEmpty(messageItems)) {
            newMessageMarkItem = null;
        } else if (newMessageMarkItem.messageSequence > messageItems.get(messageItems.size() - 1).displayTime) {
            newMessageMarkItem = null;
        }
    }

    public boolean hasNewMessageMark() {
        return newMessageMarkItem != null;
    }

    public void setHeaderMessage(@Nullable MMMessageItem headerMessage) {
        this.headerMessage = headerMessage;
    }

    public void setSkipSystemMessages(boolean skipSystemMessages) {
        this.skipSystemMessages = skipSystemMessages;
    }

    /**
     * Empties messageItems only; listItems keeps showing the old rows until the next notify
     * rebuilds them.
     */
    void clearMessages() {
        messageItems.clear();
    }

    /**
     * Returns an index into listItems, not into messageItems.
     */
    int indexOfMessageById(@NonNull String id) {
        // Only MessageRowItem rows are searched, so a rich row with the id is not found;
        // indexOfItemById also covers rich rows.
        for (int i = 0; i < listItems.size(); i++) {
            ListItem item = listItems.get(i);
            if (!(item instanceof MessageRowItem)) {
                continue;
            }
            MMMessageItem messageItem = ((MessageRowItem) item).messageItem;
            if (messageItem == null) {
                continue;
            }
            if (TextUtils.equals(id, messageItem.messageId)) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    MMMessageItem getEarliestMarkedItem() {
        MMMessageItem item = null;
        for (final MMMessageItem m : messageItems) {
            if (m.isThread && (item == null || m.displayTime < item.displayTime)) {
                item = m;
            }
        }
        return item;
    }

    @Nullable
    MMMessageItem getLatestMarkedItem() {
        MMMessageItem item = null;
        for (final MMMessageItem m : messageItems) {
            if (m.isThread && (item == null || m.displayTime > item.displayTime)) {
                item = m;
            }
        }
        return item;
    }

    @Nullable
    MMMessageItem findHeldMessageById(String messageId) {
        for (final MMMessageItem m : messageItems) {
            if (TextUtils.equals(messageId, m.messageId)) {
                return m;
            }
        }
        return null;
    }

    @Nullable
    private MMMessageItem findFirstUnreadMessage(int position) {
        if (position != -1 && position < listItems.size()) {
            for (int i = position; i < listItems.size(); i++) {
                ListItem listItem = listItems.get(i);
                if (listItem.messageItem != null && listItem.messageItem.isThread && !listItem.messageItem.isRead()) {
                    if (listItem.messageItem.messageType != 19 && listItem.messageItem.messageType != 36) {
                        return listItem.messageItem;
                    }
                }
            }
            return messageItems.get(messageItems.size() - 1);
        }
        return messageItems.get(messageItems.size() - 1);
    }

    /**
     * Changes the session without rebuilding rows or reloading failed messages; the next notify
     * uses the new id.
     */
    void setSession(String sessionId, boolean checkBroadcast, IMAddrBookItem addrBookItem) {
        this.sessionId = sessionId;
        this.checkBroadcast = checkBroadcast;
        this.addrBookItem = addrBookItem;
    }

    /**
     * True only when checkBroadcast was passed to setSession and the messenger finds a group with
     * this session id that reports isBroadcast.
     */
    private boolean isBroadcastSession() {
        if (!checkBroadcast) {
            return false;
        }
        ZoomMessenger zoomMessenger = PTApp.getInstance().getZoomMessenger();
        if (zoomMessenger == null) {
            return false;
        }
        ZoomGroup groupById = zoomMessenger.getGroupById(sessionId);
        if (groupById != null && groupById.isBroadcast()) {
            return true;
        }
        return false;
    }

    void setEventListener(MMThreadsRecyclerView.ThreadsEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Null for out-of-range positions, which includes position 0 while the say-hi view is shown
     * and listItems is empty.
     */
    @Nullable
    public ListItem getListItem(int position) {
        if (listItems == null) {
            return null;
        }
        return position >= 0 && position < listItems.size() ? listItems.get(position) : null;
    }

    public boolean isMessageListEmpty() {
        return ZmCollectionsUtils.isCollectionEmpty(messageItems);
    }
    /**
     * An empty list counts as all read.
     */
    public boolean isAllRead() {
        if (messageItems.isEmpty())
            return true;
        for (final MMMessageItem u : messageItems) {
            if (!u.isRead())
                return false;
        }
        return true;
    }


    /**
     * Runs on every notifyDataSetChanged. It reconciles the failed maps the same way
     * loadFailedMessageItems does, but if the messenger, provider or session is missing it still
     * rebuilds, using the maps as they are. Stale entries are pruned before new failures are
     * added. Then rebuildListItems lays out the timeline, and appendFailedItems puts the failed
     * rows after it.
     */
    private void refreshFailedMessages() {
        ZoomMessenger zoomMessenger = PTApp.getInstance().getZoomMessenger();
        if (zoomMessenger != null) {
            ThreadDataProvider provider = zoomMessenger.getThreadDataProvider();
            if (provider != null) {
                List<String> failedMsgList = zoomMessenger.getSendFailedMessages(sessionId);
                // When the messenger reports no failures for the session, both maps are emptied.
                if (ZmCollectionsUtils.isCollectionEmpty(failedMsgList)) {
                    failedReplyMap.clear();
                    failedMessageMap.clear();
                } else {
                    Set<String> failedMsgIds = new HashSet<>(failedMsgList);
                    if (!ZmCollectionsUtils.isCollectionEmpty(failedMsgIds)) {
                        // Drops replies that are no longer failed. A root whose reply map becomes
                        // empty is removed from failedMessageMap, but its empty entry stays in
                        // failedReplyMap.
                        for (String rootId : failedReplyMap.keySet()) {
                            Map<String, MMMessageItem> replyFailItems = failedReplyMap.get(rootId);
                            if (replyFailItems != null) {
                                List<String> replyFailedIds = new ArrayList<>(replyFailItems.keySet());
                                for (String replyFailedId : replyFailedIds) {
                                    if (!failedMsgIds.contains(replyFailedId)) {
                                        replyFailItems.remove(replyFailedId);
                                    }
                                }
                                if (replyFailItems.isEmpty()) {
                                    failedMessageMap.remove(rootId);
                                }
                            }
                        }
                        // Keys are copied because entries are removed during the loop. A
                        // standalone entry survives only while it is still failed; a root survives
                        // while failedReplyMap has an entry for it.
                        List<String> failedIds = new ArrayList<>(failedMessageMap.keySet());
                        for (String failedId : failedIds) {
                            if (!failedMsgIds.contains(failedId) && !failedReplyMap.containsKey(failedId)) {
                                failedMessageMap.remove(failedId);
                            }
                        }
                        ZoomChatSession session = zoomMessenger.findSessionById(sessionId);
                        if (session != null) {
                            MMFileContentMgr fileContentMgr = PTApp.getInstance().getZoomFileContentMgr();
                            // Ids already in failedMessageMap are not rebuilt, so a failed item
                            // keeps the instance first created for it.
                            for (String failedId : failedMsgIds) {
                                if (!failedMessageMap.containsKey(failedId)) {
                                    ZoomMessage msg = session.getMessageById(failedId);
                                    if (msg != null) {
                                        // A failed reply is filed under its thread root, and the
                                        // root message is loaded into failedMessageMap with
                                        // hasCommentsOdds from the provider; rebuildListItems and
                                        // addMessageItem use that value for merging and badges. A
                                        // reply with an empty thread id is ignored.
                                        if (msg.isComment()) {
                                            String rootId = msg.getThreadID();
                                            if (!ZmStringUtils.isEmptyOrNull(rootId)) {
                                                Map<String, MMMessageItem> replyMessageItemMap = failedReplyMap.get(rootId);
                                                if (replyMessageItemMap == null) {
                                                    replyMessageItemMap = new HashMap<>();
                                                    failedReplyMap.put(rootId, replyMessageItemMap);
                                                }
                                                if (!replyMessageItemMap.containsKey(failedId)) {
                                                    MMMessageItem newItem = MMMessageItem.fromZoomMessage(msg, sessionId, zoomMessenger, checkBroadcast, true, context, addrBookItem, fileContentMgr);
                                                    if (newItem != null) {
                                                        replyMessageItemMap.put(failedId, newItem);
                                                    }
                                                }
                                                if (!failedMessageMap.containsKey(rootId)) {
                                                    ZoomMessage rootMsg = session.getMessageById(rootId);
                                                    if (rootMsg != null) {
                                                        MMMessageItem rootMsgItem = MMMessageItem.fromZoomMessage(rootMsg, sessionId, zoomMessenger, checkBroadcast, true, context, addrBookItem, fileContentMgr);
                                                        if (rootMsgItem != null) {
                                                            rootMsgItem.hasCommentsOdds = provider.threadHasCommentsOdds(rootMsg);
                                                            failedMessageMap.put(rootId, rootMsgItem);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // A failed message that is not a reply becomes a
                                            // standalone failed row.
                                            MMMessageItem newItem = MMMessageItem.fromZoomMessage(msg, sessionId, zoomMessenger, checkBroadcast, true, context, addrBookItem, fileContentMgr);
                                            if (newItem != null) {
                                                failedMessageMap.put(failedId, newItem);
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            }
        }

        rebuildListItems();
        appendFailedItems();
    }

    /**
     * Recomputes reply badges for rows in the changed range. Example: if getAtMessageIds returns
     * a, b, c and isAtMe is true only for a, then atMeCount is 1 and atAllCount is 2.
     * markUnreadCount is getUnreadCommentCount clamped at 0, and duplicate ids count once because
     * they go through a set. A MessageRowItem with a null message stops the update for the rest of
     * the range.
     */
    private void updateCommentCounts(int positionStart, int itemCount) {
        if (positionStart >= 0 && positionStart < listItems.size()) {
            if (itemCount > 0 && commentHelper != null) {
                for (int i = 0; i < itemCount; i++) {
                    int index = positionStart + i;
                    if (index < listItems.size()) {
                        ListItem listItem = listItems.get(index);
                        if (listItem instanceof MessageRowItem) {
                            MMMessageItem item = listItem.messageItem;
                            if (item == null) {
                                return;
                            }
                            ArrayList<String> unReads = commentHelper.getAtMessageIds(item.messageId);
                            Set<String> unReadSets = new HashSet<>();
                            if (unReads != null) {
                                unReadSets.addAll(unReads);
                            }
                            int total = commentHelper.getUnreadCommentCount(item.messageId);
                            int innerTotal = 0;
                            int atMeCount = 0;
                            for (String unRead : unReadSets) {
                                if (commentHelper.isAtMe(unRead)) {
                                    atMeCount++;
                                } else {
                                    innerTotal++;
                                }
                            }
                            item.markUnreadCount = Math.max(total, 0);
                            item.atAllCount = Math.max(innerTotal, 0);
                            item.atMeCount = Math.max(atMeCount, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the shown rows: the header, then each held message with time rows and the
     * new-message mark, then the loading footer. appendFailedItems adds the failed rows
     * afterwards.
     */
    private void rebuildListItems() {
        listItems.clear();

        if (headerMessage != null) {
            listItems.add(new MessageRowItem(headerMessage));
        }
        // With no mark the flag starts as already added, so the loop never inserts one.
        boolean newMsgMarkAdded = newMessageMarkItem == null;
        boolean newMsgMarkVisible = false;
        // The mark is visible only if its sequence is 0 or the oldest held message is not newer
        // than it. Example: a mark at 500 with the oldest message at 400 is visible; with the
        // oldest at 700 it is hidden, since it would come before every loaded message.
        if (newMessageMarkItem != null && (newMessageMarkItem.messageSequence == 0
                || messageItems.size() > 0 && messageItems.get(0).displayTime <= newMessageMarkItem.messageSequence)) {
            newMsgMarkVisible = true;
        }
        // Without a messenger or session, the rows hold only the header, if there is one.
        ZoomMessenger zoomMessenger = PTApp.getInstance().getZoomMessenger();
        if (zoomMessenger == null) {
            return;
        }
        ZoomChatSession zoomSession = zoomMessenger.getSessionById(sessionId);
        if (zoomSession == null){
            return;
        }
        boolean justifyFirstUnreadMark = false;
        // flag the latest message that matches the types below
        for (int i = messageItems.size() - 1; i >= 0; i--){
            MMMessageItem item = messageItems.get(i);
            if (item == null){
                continue;
            }
            boolean isC2CChat = item.sessionType == 4;
            boolean isBroadcast = item.sessionType == 1;
            boolean isChannel = item.sessionType == 6;
            // Skips sessions of type 4, 1 and 6 and messages not sent by this user. The walk runs
            // from the end, so the newest match is reached first; it gets isLatestFlagged and the
            // firstRowFlag value. Older matches are cleared, and non-matching items keep whatever
            // flag they had.
            if (!isC2CChat && !isBroadcast && !isChannel && item.isSentByMe()
                    && (item.messageType == 0 || item.messageType == 1
                    || item.messageType == 4 || item.messageType == 5
                    || item.messageType == 10 || item.messageType == 11
                    || item.messageType == 27 || item.messageType == 28
                    || item.messageType == 32 || item.messageType == 33
                    || item.messageType == 34 || item.messageType == 35
                    || item.messageType == 37 || item.messageType == 38
                    || item.messageType == 2 || item.messageType == 3
                    || item.messageType == 57 || item.messageType == 56
                    || item.messageType == 45 || item.messageType == 46
                    || item.messageType == 48 || item.messageType == 50
                    || item.messageType == 59 || item.messageType == 60
            )) {
                if (justifyFirstUnreadMark) {
                    item.isLatestFlagged = false;
                } else {
                    item.isLatestFlagged = true;
                    item.firstRowFlag = firstRowFlag;
                    justifyFirstUnreadMark = true;
                }
            }
        }
        for (int i = 0; i < messageItems.size(); i++) {
            MMMessageItem m = messageItems.get(i);
            // A failed message is left to appendFailedItems, except when threadSortType is nonzero
            // and the message roots failed replies. appendFailedItems uses the opposite test, so
            // an id held in both messageItems and failedMessageMap is added by exactly one of the
            // two passes.
            if (!failedMessageMap.containsKey(m.messageId) || (threadSortType != 0 && failedReplyMap.containsKey(m.messageId))) {
                if (!skipSystemMessages || m.messageType != 58) {
                    if (i != 0) {
                        m.mergedWithPrevious = false;
                        // The previous item comes from messageItems, so it may be one this pass
                        // skipped rather than the last row added.
                        MMMessageItem lastMessage = messageItems.get(i - 1);
                        // A message merges into the previous bubble only when: the sender is the
                        // same, the previous message is unread and has no replies, it is not type
                        // 48 or 50, and neither message is marked unread in the session. The
                        // checks that follow cancel the merge next to rows with hasCommentsOdds 1
                        // or rows that need a separate bubble.
                        if (TextUtils.equals(lastMessage.fromJid, m.fromJid) && !lastMessage.isRead()) {
                            if (lastMessage.replyCount == 0 && lastMessage.messageType != 48
                                    && lastMessage.messageType != 50
                                    && !zoomSession.isMessageMarkUnread(m.markUnreadId)
                                    && !zoomSession.isMessageMarkUnread(lastMessage.markUnreadId)) {
                                m.mergedWithPrevious = true;
                            }
                        }
                        if (listItems.size() > 0) {
                            ListItem last = listItems.get(listItems.size() - 1);
                            if (last.messageItem != null && last.messageItem.hasCommentsOdds == 1) {
                                m.mergedWithPrevious = false;
                            }
                        }
                        if (m.hasCommentsOdds == 1) {
                            m.mergedWithPrevious = false;
                        }
                        if (m.needsSeparateBubble() || lastMessage.needsSeparateBubble()) {
                            m.mergedWithPrevious = false;
                        }
                    } else {
                        m.mergedWithPrevious = false;
                    }

                    m.hasFailedReplies = false;
                    // Before the first message newer than the mark, this adds the mark row and a
                    // type 19 time row at that message's displayTime. For example, a mark at 500
                    // with messages at 400 and 600 puts both rows between those two messages. The
                    // message that follows starts a new bubble.
                    if (!newMsgMarkAdded && newMsgMarkVisible && m.displayTime > newMessageMarkItem.messageSequence) {
                        newMsgMarkAdded = true;
                        listItems.add(new MessageRowItem(newMessageMarkItem));
                        MMMessageItem timeItem = new MMMessageItem();
                        timeItem.sessionId = sessionId;
                        timeItem.createTime = m.displayTime;
                        timeItem.messageSequence = m.displayTime;
                        timeItem.displayTime = m.displayTime;
                        timeItem.messageType = 19;
                        timeItem.messageId = "time" + m.displayTime;
                        m.mergedWithPrevious = false;
                        listItems.add(new MessageRowItem(timeItem));
                    }
                    // The time row just added is what findLastTimeHeaderIndex finds, so a message
                    // with a nonzero displayTime gets no second time row here.
                    addMessageItem(m, true);
                }
            }
        }

        // The loading footer reuses the newest held message's displayTime; failed rows appended
        // later come after it.
        if (loadingFooterVisible && messageItems.size() > 0) {
            listItems.add(new MessageRowItem(MMMessageItem.createLoadingItem(messageItems.get(messageItems.size() - 1).displayTime)));
        }
    }

    /**
     * Reconciles the failed maps like refreshFailedMessages but does not rebuild rows. If the
     * session is missing, it returns after pruning and before adding new failures.
     */
    private void loadFailedMessageItems() {
        final ZoomMessenger zoomMessenger = PTApp.getInstance().getZoomMessenger();
        if (zoomMessenger == null) {
            return;
        }
        ThreadDataProvider provider = zoomMessenger.getThreadDataProvider();
        if (provider == null){
            return;
        }
        List<String> failedMsgList = zoomMessenger.getSendFailedMessages(sessionId);
        if (ZmCollectionsUtils.isCollectionEmpty(failedMsgList)) {
            failedReplyMap.clear();
            failedMessageMap.clear();
        } else {
            Set<String> failedMsgIds = new HashSet<>(failedMsgList);
            if (ZmCollectionsUtils.isCollectionEmpty(failedMsgIds)) {
                return;
            }
            for (String rootId : failedReplyMap.keySet()) {
                Map<String, MMMessageItem> replyFailItems = failedReplyMap.get(rootId);
                if (replyFailItems != null) {
                    List<String> replyFailedIds = new ArrayList<>(replyFailItems.keySet());
                    for (String replyFailedId : replyFailedIds) {
                        if (!failedMsgIds.contains(replyFailedId)) {
                            replyFailItems.remove(replyFailedId);
                        }
                    }
                    if (replyFailItems.isEmpty()) {
                        failedMessageMap.remove(rootId);
                    }
                }
            }
            List<String> failedIds = new ArrayList<>(failedMessageMap.keySet());
            for (String failedId : failedIds) {
                if (!failedMsgIds.contains(failedId) && !failedReplyMap.containsKey(failedId)) {
                    failedMessageMap.remove(failedId);
                }
            }
            ZoomChatSession session = zoomMessenger.findSessionById(sessionId);
            if (session == null) {
                return;
            }
            MMFileContentMgr fileContentMgr = PTApp.getInstance().getZoomFileContentMgr();
            for (String failedId : failedMsgIds) {
                if (!failedMessageMap.containsKey(failedId)) {
                    ZoomMessage msg = session.getMessageById(failedId);
                    if (msg != null) {
                        if (msg.isComment()) {
                            String rootId = msg.getThreadID();
                            if (!ZmStringUtils.isEmptyOrNull(rootId)) {
                                Map<String, MMMessageItem> replyMessageItemMap = failedReplyMap.get(rootId);
                                if (replyMessageItemMap == null) {
                                    replyMessageItemMap = new HashMap<>();
                                    failedReplyMap.put(rootId, replyMessageItemMap);
                                }
                                if (!replyMessageItemMap.containsKey(failedId)) {
                                    MMMessageItem newItem = MMMessageItem.fromZoomMessage(msg, sessionId, zoomMessenger, checkBroadcast, true, context, addrBookItem, fileContentMgr);
                                    if (newItem != null) {
                                        replyMessageItemMap.put(failedId, newItem);
                                    }
                                }
                                if (!failedMessageMap.containsKey(rootId)) {
                                    ZoomMessage rootMsg = session.getMessageById(rootId);
                                    if (rootMsg != null) {
                                        MMMessageItem rootMsgItem = MMMessageItem.fromZoomMessage(rootMsg, sessionId, zoomMessenger, checkBroadcast, true, context, addrBookItem, fileContentMgr);
                                        if (rootMsgItem != null) {
                                            rootMsgItem.hasCommentsOdds = provider.threadHasCommentsOdds(rootMsg);
                                            failedMessageMap.put(rootId, rootMsgItem);
                                        }
                                    }
                                }
                            }
                        } else {
                            MMMessageItem newItem = MMMessageItem.fromZoomMessage(msg, sessionId, zoomMessenger, checkBroadcast, true, context, addrBookItem, fileContentMgr);
                            if (newItem != null) {
                                failedMessageMap.put(failedId, newItem);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends failed rows oldest first by createTime, after the timeline. addHead is false, so no
     * time rows go before them. With a nonzero threadSortType, roots with failed replies are
     * skipped because rebuildListItems kept them in place.
     */
    private void appendFailedItems() {
        List<MMMessageItem> failedItems = new ArrayList<>(failedMessageMap.values());
        if (ZmCollectionsUtils.isCollectionEmpty(failedItems)) {
            return;
        }
        // The comparator compares explicitly instead of subtracting, so createTime gaps beyond the
        // int range cannot flip the sign.
        Collections.sort(failedItems, new Comparator<MMMessageItem>() {
            @Override
            public int compare(MMMessageItem o1, MMMessageItem o2) {
                if (o1.createTime < o2.createTime) {
                    return -1;
                } else if (o1.createTime > o2.createTime) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        for (MMMessageItem item : failedItems) {
            if (threadSortType == 0 || !failedReplyMap.containsKey(item.messageId)) {
                addMessageItem(item, false);
            }
        }
    }

    /**
     * Matches the key against the fromJid of each held message and of its comment items; an empty
     * key returns false.
     */
    public boolean containsMessageWithKey(String msgKey) {
        if (TextUtils.isEmpty(msgKey)) {
            return false;
        }
        for (MMMessageItem item : messageItems) {
            if (msgKey.equals(item.fromJid)) {
                return true;
            }
            List<MMMessageItem> replyItems = item.getCommentItems();
            if (ZmCollectionsUtils.isCollectionEmpty(replyItems)) {
                continue;
            }
            for (MMMessageItem replyItem : replyItems) {
                if (msgKey.equals(replyItem.fromJid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds one message row. With addHead, a type 19 time row goes first when there is no earlier
     * time row or when the gap rule below calls for one. It then sets hasFailedReplies and, for
     * messages that have or may have replies, fills the badge counts the same way
     * updateCommentCounts does.
     */
    private void addMessageItem(MMMessageItem item, boolean addHead) {
        if (addHead) {
            MMMessageItem lastTimeItem = null;
            if (listItems.size() > 0) {
                int lastTimeItemIndex = findLastTimeHeaderIndex();
                if (lastTimeItemIndex >= 0) {
                    lastTimeItem = ((MessageRowItem) listItems.get(lastTimeItemIndex)).messageItem;
                }
            }
            // A displayTime of 0 falls back to createTime.
            long time = item.displayTime == 0 ? item.createTime : item.displayTime;
            // Example with the last time row at 1,000,000: an item at 1,250,000 joins it (gap
            // 250,000), and one at 1,400,000 starts a new time row because the gap is over
            // 300,000. One at 998,000 also starts a new row, since 998,999 is still below
            // 1,000,000; an item at most 999 earlier stays with it.
            if (lastTimeItem == null || time - lastTimeItem.displayTime > 300000L || time + 999 < lastTimeItem.displayTime) {
                MMMessageItem timeItem = new MMMessageItem();
                timeItem.sessionId = sessionId;
                timeItem.createTime = time;
                timeItem.displayTime = time;
                timeItem.messageType = 19;
                timeItem.messageSequence = time;
                timeItem.messageId = "time" + time;
                // For the TIMED_CHAT_MSG_ID item the time row is built but not added, yet that
                // message still starts a new bubble.
                if (!"TIMED_CHAT_MSG_ID".equals(item.messageId)) {
                    listItems.add(new MessageRowItem(timeItem));
                }
                item.mergedWithPrevious = false;
            }
        }
        listItems.add(new MessageRowItem(item));
        // rebuildListItems resets hasFailedReplies to false before calling here; it is set only
        // when this root has at least one failed reply.
        Map<String, MMMessageItem> replyItems = failedReplyMap.get(item.messageId);
        if (replyItems != null && replyItems.size() > 0) {
            item.hasFailedReplies = true;
        }
        // A message qualifies if it has hasCommentsOdds 1, a positive replyCount, or loaded
        // comment items; other messages keep their previous counts.
        if (item.hasCommentsOdds == 1 || item.replyCount > 0
                || !ZmCollectionsUtils.isCollectionEmpty(item.getCommentItems())) {
            if (commentHelper != null) {
                ArrayList<String> unReads = commentHelper.getAtMessageIds(item.messageId);
                Set<String> unReadSets = new HashSet<>();
                if (unReads != null) {
                    unReadSets.addAll(unReads);
                }
                int total = commentHelper.getUnreadCommentCount(item.messageId);
                int innerTotal = 0;
                int atMeCount = 0;
                for (String unRead : unReadSets) {
                    if (commentHelper.isAtMe(unRead)) {
                        atMeCount ++ ;
                    } else {
                        innerTotal++;
                    }
                }
                item.markUnreadCount = Math.max(total, 0);
                item.atAllCount = Math.max(innerTotal, 0);
                item.atMeCount = Math.max(atMeCount, 0);
            }
        }
    }

    /**
     * Walks the rows backwards and returns the index of the newest type 19 row, or -1 if there is
     * none. The start comes from getItemCount, which equals listItems.size() unless the say-hi
     * view is shown.
     */
    private int findLastTimeHeaderIndex() {
        if (listItems.size() == 0) {
            return -1;
        }
        for (int i = getItemCount() - 1; i >= 0; i--) {
            ListItem item = listItems.get(i);
            if (!(item instanceof MessageRowItem)) {
                continue;
            }
            MMMessageItem messageItem = ((MessageRowItem) item).messageItem;
            if (messageItem == null) {
                continue;
            }
            if (messageItem.messageType == 19) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the held list with the given elements; null leaves it empty.
     */
    private void setMessageItems(List<MMMessageItem> messageItems) {
        this.messageItems.clear();
        if (messageItems != null) {
            this.messageItems.addAll(messageItems);
        }
    }

    /**
     * A sequence of 0 removes the mark. Any other value becomes a type 36 row with the fixed id
     * MSGID_NEW_MSG_MARK_ID, so its stable id is the same across rebuilds. Always notifies, which
     * rebuilds the rows.
     */
    public void setNewMessageMark(long beginSequence) {
        if (beginSequence == 0) {
            newMessageMarkItem = null;
        } else {
            newMessageMarkItem = new MMMessageItem();
            newMessageMarkItem.messageId = "MSGID_NEW_MSG_MARK_ID";
            newMessageMarkItem.createTime = beginSequence;
            newMessageMarkItem.messageSequence = beginSequence;
            newMessageMarkItem.displayTime = beginSequence;
            newMessageMarkItem.messageType = 36;
            newMessageMarkPending = true;
        }
        notifyDataSetChanged();
    }

    /**
     * Shallow copy: the list is new, but it holds the adapter's own item objects, so changes made
     * to them show on the next bind.
     */
    public @NonNull List<MMMessageItem> getMessageItemsCopy() {
        return new ArrayList<>(messageItems);
    }

    /**
     * Removes every held message whose id is in the set; the rows update only after a notify.
     */
    public void removeMessagesById(Set<String> ids) {
        if (ZmCollectionsUtils.isCollectionEmpty(ids)) {
            return;
        }
        Iterator<MMMessageItem> it = messageItems.iterator();
        while (it.hasNext()) {
            if (ids.contains(it.next().messageId)) {
                it.remove();
            }
        }
    }

    /**
     * Puts the batch oldest first, then direction 1 prepends it and direction 2 appends it; any
     * other direction adds nothing. The reversal is in place, so the caller's list is reordered
     * too. For example, times 300, 200, 100 become 100, 200, 300. Only the two ends are compared,
     * so the batch is not otherwise sorted.
     */
    public void addMessageItems(List<MMMessageItem> items, int direction) {
        if (ZmCollectionsUtils.isCollectionEmpty(items)) {
            return;
        }
        if (items.size() > 1){
            long firstTime = items.get(0).displayTime == 0 ? items.get(0).createTime : items.get(0).displayTime;
            long lastTime = items.get(items.size() - 1).displayTime == 0 ? items.get(items.size() - 1).createTime : items.get(items.size() - 1).displayTime;
            if(firstTime > lastTime){
                Collections.reverse(items);
            }
        }
        switch (direction) {
            case 1:
                messageItems.addAll(0, items);
                break;
            case 2:
                messageItems.addAll(items);
                break;
        }
    }

    /**
     * Passes the held instance with this id to insertMessageItem. That call re-places it by time,
     * replaces it in place when threadSortType is 1, or ignores it if it is not a thread.
     */
    private void removeMessageIfPresent(String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            return;
        }
        MMMessageItem item = null;
        for (MMMessageItem i : messageItems) {
            if (TextUtils.equals(i.messageId, messageID)) {
                item = i;
                break;
            }
        }
        if (item != null) {
            insertMessageItem(item);
        }
    }

    /**
     * Replaces the first held item with the same id. A missing id or an item that is not a thread
     * changes nothing.
     */
    final void replaceMessageItem(MMMessageItem item) {
        if (item == null || !item.isThread) {
            return;
        }

        for (int i = 0; i < messageItems.size(); i++) {
            if (TextUtils.equals(messageItems.get(i).messageId, item.messageId)) {
                messageItems.set(i, item);
                break;
            }
        }
    }

    /**
     * Places a thread item by time, oldest first. An existing copy is replaced in place when
     * threadSortType is 1; otherwise it is removed and the item placed again. Scanning from the
     * newest end, the item goes after the first held item that is older, or equal in time with a
     * sequence not greater. Example: with held times 100, 200, 300, a new 250 lands at index 2.
     * With equal time 200, held sequence 5 and new sequence 7, it goes right after that item.
     */
    final void insertMessageItem(MMMessageItem item) {
        if (item == null || !item.isThread) {
            return;
        }

        boolean inserted = false;
        boolean replaced = false;
        for (int i = 0; i < messageItems.size(); i++) {
            if (TextUtils.equals(messageItems.get(i).messageId, item.messageId)) {
                if (threadSortType == 1) {
                    messageItems.set(i, item);
                    return;
                } else {
                    messageItems.remove(i);
                    replaced = true;
                    break;
                }
            }
        }

        for (int i = messageItems.size() - 1; i >= 0; i--) {
            final MMMessageItem m = messageItems.get(i);

            long mTime = m.displayTime == 0 ? m.createTime : m.displayTime;
            long itemTime = item.displayTime == 0 ? item.createTime : item.displayTime;

            if (mTime < itemTime || (mTime == itemTime && m.messageSequence <= item.messageSequence)) {
                messageItems.add(i + 1, item);
                inserted = true;
                break;
            }
        }

        // An item older than everything held is prepended when not at the bottom. At the
        // bottom, it is dropped unless the list is empty or it replaces a held copy.
        if (!inserted && (!atBottom || replaced || messageItems.isEmpty())) {
            messageItems.add(0, item);
        }
    }

    /**
     * This and hideLoadingFooter only set the flag, which takes effect on the next rebuild;
     * neither notifies.
     */
    public void showLoadingFooter() {
        loadingFooterVisible = true;
    }

    public void hideLoadingFooter() {
        loadingFooterVisible = false;
    }


    /**
     * AddReplyClickListener reads the view's messageItem when the view is clicked.
     */
    private void bindAddReplyItem(ItemViewHolder holder, ListItem listItem) {
        ((MMCommentAddReplyView)holder.itemView).messageItem = listItem.messageItem;
    }

    /**
     * replyCount is narrowed to int. When it is 0, the number of loaded comment items is used
     * instead, and if that is also 0 a label without a number is shown. The badge counts shown
     * here come from addMessageItem or updateCommentCounts.
     */
    private void bindMoreReplyItem(ItemViewHolder holder, ListItem listItem) {
        MMCommentMoreReplyView moreReplyView = (MMCommentMoreReplyView) holder.itemView;
        moreReplyView.messageItem = listItem.messageItem;
        int replyCount = (int) listItem.messageItem.replyCount;
        if (replyCount == 0) {
            replyCount = listItem.messageItem.getCommentItems().size();
        }
        if (replyCount == 0) {
            moreReplyView.txtReplyCount.setText(R.string.zm_lbl_reply_nosure_count_88133);
        } else {
            moreReplyView.txtReplyCount.setText(context.getResources().getQuantityString(R.plurals.zm_lbl_comment_more_reply_88133, replyCount, replyCount));
        }
        // Each optional view may be missing from the layout, so each is checked. A positive
        // replyMarkTime swaps the reply icon for the new-reply mark.
        if (moreReplyView.newReplyMark != null) {
            if (listItem.messageItem.replyMarkTime > 0) {
                moreReplyView.replyIcon.setVisibility(View.GONE);
                moreReplyView.newReplyMark.setVisibility(View.VISIBLE);
            }else {
                moreReplyView.replyIcon.setVisibility(View.VISIBLE);
                moreReplyView.newReplyMark.setVisibility(View.GONE);
            }
        }
        if (moreReplyView.txtMarkUnread != null) {
            if (listItem.messageItem.markUnreadCount > 0) {
                String t = context.getResources().getString(R.string.zm_lbl_comment_mark_unread_88133, listItem.messageItem.markUnreadCount);
                moreReplyView.txtMarkUnread.setText(t);
                moreReplyView.txtMarkUnread.setVisibility(View.VISIBLE);
            }else {
                moreReplyView.txtMarkUnread.setVisibility(View.GONE);
            }
        }
        if (moreReplyView.txtAtAll != null) {
            if (listItem.messageItem.atAllCount > 0) {
                String t = context.getResources().getString(R.string.zm_lbl_comment_at_all_88133, listItem.messageItem.atAllCount);
                moreReplyView.txtAtAll.setText(t);
                moreReplyView.txtAtAll.setVisibility(View.VISIBLE);
            }else {
                moreReplyView.txtAtAll.setVisibility(View.GONE);
            }
        }
        if (moreReplyView.txtAtMe != null) {
            if (listItem.messageItem.atMeCount > 0) {
                String t = context.getResources().getString(R.string.zm_lbl_comment_at_me_88133, listItem.messageItem.atMeCount);
                moreReplyView.txtAtMe.setText(t);
                moreReplyView.txtAtMe.setVisibility(View.VISIBLE);
            } else {
                moreReplyView.txtAtMe.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds richMessageItem rather than the row's messageItem, then indents the row by 48dp with
     * full width and wrap-content height. Pin state is refreshed only while pinMessageInfo is set,
     * so after setPinMessageInfo(null) items keep their last isPinned value.
     */
    private void bindRichMessageItem(ItemViewHolder holder, ListItem listItem) {
        MMMessageItem item = ((RichMessageItem) listItem).richMessageItem;
        if (this.pinMessageInfo != null) {
            item.isPinned = ZmStringUtils.isSameStringForNotAllowNull(item.messageId, this.pinMessageInfo.getMessage().getGuid());
            if (item.isPinned) {
                item.pinner = this.pinMessageInfo.getPinner();
            }
        }
        if (!ZmStringUtils.isEmptyOrSpace(highlightMessageId)
            && ZmStringUtils.isSameString(highlightMessageId, item.messageId)){
            item.isHighlighted = true;
            // Only the first bind of the highlighted message records the start time;
            // clearHighlight and setHighlightMessageId reset it to 0.
            if(highlightStartTime == 0){
                highlightStartTime = System.currentTimeMillis();
            }
        }else{
            item.isHighlighted = false;
        }
        item.bindTo(holder);
        // rich messages are indented by 48dp
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
        params.setMarginStart(ZmUIUtils.dip2px(context, 48));
        holder.itemView.setLayoutParams(params);
        MMThreadsRecyclerView.ThreadsEventListener eventListener = this.eventListener;
        if (eventListener != null) {
            eventListener.onMessageBound(item);
        }
    }

    /**
     * Same pin and highlight refresh as bindRichMessageItem, without the indent.
     */
    private void bindMessageRowItem(ItemViewHolder holder, ListItem listItem) {
        MMMessageItem item = listItem.messageItem;
        if (this.pinMessageInfo != null) {
            item.isPinned = ZmStringUtils.isSameStringForNotAllowNull(item.messageId, this.pinMessageInfo.getMessage().getGuid());
            if (item.isPinned) {
                item.pinner = this.pinMessageInfo.getPinner();
            }
        }
        // Only the row with the highlighted id stays highlighted.
        if (!ZmStringUtils.isEmptyOrSpace(highlightMessageId)
            && ZmStringUtils.isSameString(highlightMessageId, item.messageId)){
            item.isHighlighted = true;
            if(highlightStartTime == 0){
                highlightStartTime = System.currentTimeMillis();
            }
        }else{
            item.isHighlighted = false;
        }
        item.bindTo(holder);
        MMThreadsRecyclerView.ThreadsEventListener eventListener = this.eventListener;
        if (eventListener != null) {
            eventListener.onMessageBound(item);
        }
    }

    /**
     * Looks up the adapter's event listener at click time, unlike message views, which keep the
     * listener they got when created.
     */
    private class MoreReplyClickListener implements View.OnClickListener {
        private MMMessageListAdapter adapter;
        private MMCommentMoreReplyView moreReplyView;

        MoreReplyClickListener(MMMessageListAdapter adapter, MMCommentMoreReplyView moreReplyView) {
            this.adapter = adapter;
            this.moreReplyView = moreReplyView;
        }

        @Override
        public final void onClick(View v) {
            if(adapter.eventListener != null){
                adapter.eventListener.onClickMoreReply(this.moreReplyView.messageItem);
            }
        }
    }

    /**
     * Works like MoreReplyClickListener but reports an add-reply click.
     */
    private class AddReplyClickListener implements View.OnClickListener {
        private MMMessageListAdapter adapter;
        private MMCommentAddReplyView addReplyView;

        AddReplyClickListener(MMMessageListAdapter adapter, MMCommentAddReplyView addReplyView) {
            this.adapter = adapter;
            this.addReplyView = addReplyView;
        }

        @Override
        public final void onClick(View v) {
            if(adapter.eventListener != null){
                adapter.eventListener.onClickAddReply(this.addReplyView.messageItem);
            }
        }
    }

    /**
     * One holder type for every row; the bound item lives on the view itself.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private ListItem listItem;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        private ListItem getListItem() {
            return listItem;
        }

        private void setListItem(ListItem listItem) {
            this.listItem = listItem;
        }
    }

    /**
     * The say-hi view type 51 skips the row lookup. Otherwise dispatch tests 3 and 2 first, then
     * the rich range before the ordinary range. Types below messageViewTypeBase other than 2 or 3
     * bind nothing.
     */
    private void bindViewHolder(ItemViewHolder holder, int position) {
        if (holder.getItemViewType() == 51) {
            View fteView = holder.itemView;
            if (fteView == null) {
                return;
            }
            bindSayHiView(fteView);
            return;
        }
        ListItem listItem = getListItem(position);
        if (listItem == null) {
            return;
        }
        int viewType = getItemViewType(position);
        if (viewType == addReplyViewType) {
            bindAddReplyItem(holder, listItem);
        } else if (viewType == moreReplyViewType) {
            bindMoreReplyItem(holder, listItem);
        } else if (viewType >= richMessageViewTypeBase) {
            bindRichMessageItem(holder, listItem);
        } else if (viewType >= messageViewTypeBase) {
            bindMessageRowItem(holder, listItem);
        }
    }

    /**
     * The name comes from the buddy whose JID equals the session id, and stays empty if there is
     * none. For a buddy with isZoomRoom, call status 2 selects the invite wording and any other
     * status selects the meet wording. Other buddies get the say-hi text, with every match of a
     * pattern read from a string resource set in bold.
     */
    private void bindSayHiView(@NonNull View view) {
        ZoomMessenger zoomMessenger = PTApp.getInstance().getZoomMessenger();
        ZoomBuddy buddy = null;
        String name = "";
        boolean isZoomRoom = false;
        if (zoomMessenger != null) {
            buddy = zoomMessenger.getBuddyWithJID(sessionId);
            if (buddy != null) {
                name = BuddyNameUtil.getBuddyDisplayName(buddy, null);
                isZoomRoom = buddy.isZoomRoom();
            }
        }
        Context context = view.getContext();
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        TextView btnSayHi = view.findViewById(R.id.btnSayHi);

        if (isZoomRoom) {
            if (PTApp.getInstance().getCallStatus() == 2) {
                txtMessage.setText(context.getString(R.string.zm_lbl_invite_somebody_to_meeting_194181, name));
                btnSayHi.setText(context.getString(R.string.zm_btn_invite));
            } else {
                txtMessage.setText(context.getString(R.string.zm_lbl_meet_with_somebody_194181, name));
                btnSayHi.setText(context.getString(R.string.zm_btn_meet_109011));
            }
        } else {
            String msg = this.context.getString(R.string.zm_lbl_say_hi_to_somebody_79032, name);
            SpannableStringBuilder sp = new SpannableStringBuilder(msg);
            Pattern p = Pattern.compile(this.context.getString(R.string.zm_lbl_message_body_say_hi_79032));
            Matcher matcher = p.matcher(msg);
            while (matcher.find()) {
                sp.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            txtMessage.setText(sp);
            btnSayHi.setText(context.getString(R.string.zm_lbl_say_hi_79032));
        }
        btnSayHi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void setSayHiEnabled(boolean enabled) {
        sayHiEnabled = enabled;
    }

    /**
     * True only when there are no rows, sayHiEnabled is set, and ChatSessionHelper allows say-hi
     * for a session that is not a broadcast. It is false when the session is not a group and its
     * buddy has account status 1. It queries the messenger on each call, and getItemCount and
     * getItemViewType call it every time.
     */
    private boolean shouldShowFte() {
        boolean isRobot = false;
        ZoomMessenger zoomMessenger = PTApp.getInstance().getZoomMessenger();
        if (zoomMessenger != null) {
            ZoomChatSession zoomChatSession = zoomMessenger.findSessionById(sessionId);
            if (zoomChatSession != null && !zoomChatSession.isGroup()) {
                ZoomBuddy buddy = zoomChatSession.getSessionBuddy();
                if (buddy != null) {
                    isRobot = buddy.getAccountStatus() == 1;
                }
            }
        }

        if (isRobot) {
            return false;
        }
        if (com.belrozo.videobox.utils.chat.ChatSessionHelper.isSayHiAllowed(sessionId)) {
            if (!isBroadcastSession()) {
                if (!sayHiEnabled) {
                    return false;
                }
                if (listItems == null || listItems.size() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads messageItems, not listItems, by position. Position 0 gives null while the say-hi view
     * is shown, and an out-of-range position gives null.
     */
    private MMMessageItem getMessageAt(int position) {
        if (shouldShowFte() && position == 0) {
            return null;
        }

        return position >= 0 && position < messageItems.size() ? messageItems.get(position) : null;
    }

    /**
     * The say-hi view replaces all rows with a single one.
     */
    @Override
    public int getItemCount() {
        if (shouldShowFte()) {
            return 1;
        }
        return listItems == null ? 0 : listItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ItemViewHolder)holder, position);
    }

    /**
     * Searches both ordinary and rich rows; a rich row matches on its richMessageItem id. Returns
     * an index into listItems, or -1 for null or no match.
     */
    public int indexOfItemById(String itemId) {
        if (itemId == null) {
            return -1;
        }
        for (int i = 0; i < listItems.size(); i++) {
            ListItem item = listItems.get(i);
            if (item instanceof MessageRowItem) {
                if (TextUtils.equals(itemId, ((MessageRowItem)item).messageItem.messageId)){
                    return i;
                }
            } else if (item instanceof RichMessageItem) {
                if (TextUtils.equals(itemId, ((RichMessageItem)item).richMessageItem.messageId)){
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * Ordinary rows match only when unread and not type 19, so a time row with the same sequence
     * is never returned; rich rows match on sequence alone. Sequences of 0 or below find nothing.
     */
    public @Nullable MMMessageItem findDisplayedMessageBySequence(long sequence) {
        if (sequence <= 0) {
            return null;
        }
        for (int i = 0; i < listItems.size(); i++) {
            ListItem item = listItems.get(i);
            MMMessageItem messageItem = item.messageItem;
            if (item instanceof MessageRowItem) {
                if (messageItem != null && sequence == messageItem.messageSequence && !messageItem.isRead() && messageItem.messageType != 19)
                    return messageItem;
            } else if(item instanceof RichMessageItem){
                if (sequence == ((RichMessageItem)item).richMessageItem.messageSequence){
                    return ((RichMessageItem)item).richMessageItem;
                }
            }
        }
        return null;
    }
    /**
     * Returns the first row whose message, or rich message, has this base id; empty input finds
     * nothing.
     */
    public @Nullable MMMessageItem findMessageByBaseId(@Nullable String baseMessageId) {
        if(TextUtils.isEmpty(baseMessageId)) return null;

        for(int i = 0; i < listItems.size(); i++){
            ListItem item = listItems.get(i);
            if(item instanceof MessageRowItem){
                MMMessageItem messageItem = ((MessageRowItem)item).messageItem;
                if(TextUtils.equals(baseMessageId, messageItem.baseMessageId)) return messageItem;
            } else if(item instanceof RichMessageItem){
                MMMessageItem messageItem = ((RichMessageItem)item).richMessageItem;
                if(TextUtils.equals(baseMessageId, messageItem.baseMessageId)) return messageItem;
            }
        }
        return null;
    }

    /**
     * Any row whose message sequence equals the value matches, read or not, and its listItems
     * index is returned; sequences of 0 or below give -1.
     */
    public int indexOfDisplayedMessageBySequence(long sequence) {
        if (sequence <= 0) {
            return -1;
        }
        for (int i = 0; i < listItems.size(); i++) {
            ListItem item = listItems.get(i);
            if (item instanceof MessageRowItem) {
                MMMessageItem messageItem = ((MessageRowItem)item).messageItem;
                if (sequence == messageItem.messageSequence) {
                    return i;
                }
            }
            if(item instanceof RichMessageItem){
                MMMessageItem messageItem = ((RichMessageItem)item).richMessageItem;
                if (sequence == messageItem.messageSequence) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Searches every held message, including ones with no row, such as system messages skipped by
     * the rebuild.
     */
    public @Nullable MMMessageItem findMessageById(String messageId) {
        for (final MMMessageItem m : messageItems) {
            if (TextUtils.equals(messageId, m.messageId)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the first held message with that sequence; unlike the displayed lookups, it accepts
     * any value.
     */
    public @Nullable MMMessageItem findMessageBySequence(long sequence) {
        for (final MMMessageItem m : messageItems) {
            if (sequence == m.messageSequence) {
                return m;
            }
        }
        return null;
    }

    /**
     * An empty key returns an empty list, never null.
     */
    public @NonNull List<MMMessageItem> findMessagesByThreadKey(String threadKey) {
        List<MMMessageItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(threadKey)) {
            return items;
        }
        for (int i = 0; i < messageItems.size(); i++) {
            MMMessageItem item = messageItems.get(i);
            if (item != null && TextUtils.equals(threadKey, item.threadId)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns null for an empty key. Types 59 and 60 match on any entry of fileIds; every other
     * type matches on fileWebId.
     */
    public @Nullable List<MMMessageItem> findMessagesByFileKey(String fileKey) {
        if (ZmStringUtils.isEmptyOrNull(fileKey)) {
            return null;
        }
        List<MMMessageItem> items = new ArrayList<>();
        for (int i = 0; i < messageItems.size(); i++) {
            MMMessageItem item = messageItems.get(i);
            if (item.messageType == 59
                    || item.messageType == 60) {
                if (!ZmCollectionsUtils.isCollectionEmpty(item.fileIds)) {
                    for (ZoomMessage.FileID fid : item.fileIds) {
                        if (fileKey.equals(fid.fileWebID)) {
                            items.add(item);
                            break;
                        }
                    }
                }
            }else if (fileKey.equals(item.fileWebId)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Compares only fileWebId, so type 59 and 60 items that list the file in fileIds are kept.
     */
    private void removeMessagesByFileKey(String fileKey) {
        if (ZmStringUtils.isEmptyOrNull(fileKey)) {
            return;
        }
        Iterator<MMMessageItem> iter = messageItems.iterator();
        while (iter.hasNext()) {
            if (ZmStringUtils.isSameString(iter.next().fileWebId, fileKey)) {
                iter.remove();
            }
        }
    }

    /**
     * Removes only the first held message with this id and returns it.
     */
    public @Nullable MMMessageItem removeMessageById(String messageId) {
        if (messageId == null) {
            return null;
        }
        for (int i = 0; i < messageItems.size(); i++) {
            if (messageId.equals(messageItems.get(i).messageId)) {
                return messageItems.remove(i);
            }
        }
        return null;
    }

    /**
     * Compares each message's displayTime, not its messageSequence, with the given value.
     */
    public void removeMessagesBefore(long beginSequence) {
        Iterator<MMMessageItem> iter = messageItems.iterator();
        while (iter.hasNext()) {
            if (iter.next().displayTime < beginSequence) {
                iter.remove();
            }
        }
    }

    /**
     * Replaces the held message with the same id in place, or prepends the item when there is
     * none. With no match, the lookup passes null to indexOf, which gives -1 as long as no null is
     * held. The assert runs only when assertions are enabled.
     */
    private void upsertMessage(@NonNull MMMessageItem item) {
        assert item != null;
        int idx = messageItems.indexOf(findMessageById(item.messageId));
        if (idx >= 0) {
            messageItems.set(idx, item);
        } else {
            messageItems.add(0, item);
        }
    }

    /**
     * Returns messages in row order, including time rows, the mark row, the loading footer and
     * failed rows, since every row wraps an MMMessageItem.
     */
    public @NonNull List<MMMessageItem> getDisplayedMessages() {
        List<MMMessageItem> result = new ArrayList<>();
        for (ListItem li : listItems) {
            if (li instanceof MessageRowItem) {
                result.add(((MessageRowItem)li).messageItem);
            } else if (li instanceof RichMessageItem) {
                result.add(((RichMessageItem)li).richMessageItem);
            }
        }
        return result;
    }

    /**
     * Compares with the newest thread item by displayTime, so only a thread message can match.
     */
    public boolean isLastMessage(String messageId) {
        MMMessageItem item = getLatestMarkedItem();
        if (item == null) {
            return false;

        }
        return ZmStringUtils.isSameString(messageId, item.messageId);
    }

    /**
     * A sequence equal to the mark counts as after it.
     */
    public boolean isAfterNewMessageMark(long sequence) {
        if (!hasNewMessageMark()) {
            return false;
        }
        return sequence >= newMessageMarkItem.messageSequence;
    }

    /**
     * Behaves the same as upsertMessage.
     */
    private void putMessageItem(@NonNull MMMessageItem item) {
        assert item != null;
        int idx = messageItems.indexOf(findMessageById(item.messageId));
        if (idx >= 0) {
            messageItems.set(idx, item);
        } else {
            messageItems.add(0, item);
        }
    }

    /**
     * Position 0 is the say-hi view while it is shown. Ordinary rows give messageViewTypeBase plus
     * their type (10019 for a time row) and rich rows give richMessageViewTypeBase plus their
     * type. Anything else, including a null row, falls back to addReplyViewType.
     */
    @Override
    public int getItemViewType(int position) {
        if (shouldShowFte() && position == 0) {
            return 51;
        } else {
            ListItem listItem = getListItem(position);
            if (listItem instanceof MessageRowItem) {
                MMMessageItem item = ((MessageRowItem) listItem).messageItem;
                return messageViewTypeBase + item.messageType;
            }
            if (listItem instanceof RichMessageItem) {
                MMMessageItem item = ((RichMessageItem) listItem).richMessageItem;
                return richMessageViewTypeBase + item.messageType;
            }
            if (listItem instanceof MoreReplyItem) {
                return moreReplyViewType;
            }
            if (listItem instanceof AddReplyItem) {
                return addReplyViewType;
            }
            return addReplyViewType;
        }
    }

    /**
     * The stable id is the hashCode of the message id, using richMessageItem for rich rows. A time
     * row's id is "time" followed by its time, so it keeps the same id while that time is
     * unchanged. An out-of-range position gives -1, and rows without an id use the default
     * RecyclerView.NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if (position < 0 || position > listItems.size() - 1) {
            return -1;
        }
        ListItem listItem = listItems.get(position);
        if (listItem == null){
            return super.getItemId(position);
        }
        if (listItem instanceof MessageRowItem){
            MMMessageItem messageItem = listItem.messageItem;
            if (messageItem == null || messageItem.messageId == null){
                return super.getItemId(position);
            }
            return messageItem.messageId.hashCode();
        }else if (listItem instanceof RichMessageItem){
            final MMMessageItem messageItem = ((RichMessageItem)listItem).richMessageItem;
            if (messageItem == null || messageItem.messageId == null){
                return super.getItemId(position);
            }
            return messageItem.messageId.hashCode();
        }
        return super.getItemId(position);

    }

    /**
     * Mirrors the dispatch in bindViewHolder; types below messageViewTypeBase other than 2, 3 and
     * 51 get an empty View.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder;
        if (viewType == 51) {
            holder = createFteViewHolder();
        } else if (viewType == addReplyViewType) {
            holder = createAddReplyViewHolder();
        } else if (viewType == moreReplyViewType) {
            holder = createMoreReplyViewHolder();
        } else if (viewType >= richMessageViewTypeBase) {
            holder = createRichMessageViewHolder(viewType);
        } else if (viewType >= messageViewTypeBase) {
            holder = createMessageViewHolder(viewType);
        } else {
            holder = new ItemViewHolder(new View(context));
        }
        return holder;
    }

    /**
     * Recovers the message type by subtracting richMessageViewTypeBase, and a negative result
     * yields an empty view. Listeners receive the eventListener present now, so later
     * setEventListener calls do not reach this view.
     */
    private ItemViewHolder createRichMessageViewHolder(int viewType) {
        int msgType = viewType - messageViewTypeBase * 1000;
        if (msgType < 0) {
            return new ItemViewHolder(new View(context)) {
            };
        }
        AbsMessageView v = MMMessageItem.createRichMessageView(context, msgType);
        ItemViewHolder holder = new ItemViewHolder(v);
        v.setOnShowContextMenuListener(eventListener);
        v.setOnClickMessageListener(eventListener);
        v.setOnClickStatusImageListener(eventListener);
        v.setOnClickAvatarListener(eventListener);
        v.setOnClickCancelListenter(eventListener);
        v.setOnLongClickAvatarListener(eventListener);
        v.setOnClickAddonListener(eventListener);
        v.setOnClickMeetingNOListener(eventListener);
        v.setmOnClickActionListener(eventListener);
        v.setmOnClickActionMoreListener(eventListener);
        v.setOnClickLinkPreviewListener(eventListener);
        v.setmOnClickGiphyBtnListener(eventListener);
        v.setmOnClickTemplateActionMoreListener(eventListener);
        v.setmOnClickTemplateListener(eventListener);
        v.setOnClickReactionLabelListener(eventListener);
        v.setOnClickPhoneNumberListener(eventListener);
        return holder;
    }

    /**
     * Works like createRichMessageViewHolder for ordinary types. A type for which
     * createMessageView returns no view also gets an empty holder.
     */
    private ItemViewHolder createMessageViewHolder(int viewType) {
        int msgType = viewType - messageViewTypeBase;
        if (msgType < 0) {
            return new ItemViewHolder(new View(context)) {
            };
        }
        AbsMessageView absMessageView = MMMessageItem.createMessageView(context, msgType);
        if (absMessageView == null) {
            return new ItemViewHolder(new View(context)) {
            };
        }
        ItemViewHolder holder = new ItemViewHolder(absMessageView);
        absMessageView.setOnShowContextMenuListener(eventListener);
        absMessageView.setOnClickMessageListener(eventListener);
        absMessageView.setOnClickStatusImageListener(eventListener);
        absMessageView.setOnClickAvatarListener(eventListener);
        absMessageView.setOnClickCancelListenter(eventListener);
        absMessageView.setOnLongClickAvatarListener(eventListener);
        absMessageView.setOnClickAddonListener(eventListener);
        absMessageView.setOnClickMeetingNOListener(eventListener);
        absMessageView.setmOnClickActionListener(eventListener);
        absMessageView.setmOnClickActionMoreListener(eventListener);
        absMessageView.setOnClickLinkPreviewListener(eventListener);
        absMessageView.setmOnClickGiphyBtnListener(eventListener);
        absMessageView.setmOnClickTemplateActionMoreListener(eventListener);
        absMessageView.setmOnClickTemplateListener(eventListener);
        absMessageView.setOnClickReactionLabelListener(eventListener);
        absMessageView.setOnClickPhoneNumberListener(eventListener);
        return holder;
    }

    private ItemViewHolder createAddReplyViewHolder() {
        MMCommentAddReplyView v = new MMCommentAddReplyView(context);
        v.setOnClickListener(new MMMessageListAdapter.AddReplyClickListener(MMMessageListAdapter.this, v));
        ItemViewHolder holder = new ItemViewHolder(v);
        return holder;
    }

    private ItemViewHolder createMoreReplyViewHolder() {
        MMCommentMoreReplyView v = new MMCommentMoreReplyView(context);
        v.setOnClickListener(new MMMessageListAdapter.MoreReplyClickListener(MMMessageListAdapter.this, v));
        ItemViewHolder holder = new ItemViewHolder(v);
        return holder;
    }

    /**
     * Inflates the say-hi layout to fill the parent in both directions.
     */
    private ItemViewHolder createFteViewHolder() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
        View v = View.inflate(context, R.layout.zm_mm_chat_session_fte_view, null);
        v.setLayoutParams(lp);
        ItemViewHolder holder = new ItemViewHolder(v);
        return holder;
    }

    /**
     * Base row type; the subclass tells getItemViewType and bindViewHolder how to show it.
     */
    static class ListItem {
        MMMessageItem messageItem;
    }

    public static final class MessageRowItem extends ListItem {
        MessageRowItem(MMMessageItem messageItem) {
            this.messageItem = messageItem;
        }
    }

    static final class MoreReplyItem extends ListItem {
        private MoreReplyItem(MMMessageItem messageItem) {
            this.messageItem = messageItem;
        }
    }
    static final class AddReplyItem extends ListItem {
        private AddReplyItem(MMMessageItem messageItem) {
            this.messageItem = messageItem;
        }
    }

    /**
     * Holds two items: messageItem from the first argument, and richMessageItem, which binding,
     * ids and lookups use.
     */
    public final static class RichMessageItem extends ListItem {
        MMMessageItem richMessageItem;
        private RichMessageItem(MMMessageItem listItem,MMMessageItem richMessageItem) {
            this.messageItem = listItem;
            this.richMessageItem = richMessageItem;
        }
    }
}
