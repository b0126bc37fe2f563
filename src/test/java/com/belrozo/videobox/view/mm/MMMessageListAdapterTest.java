/*
 * Checks the chat message list of a one-to-one session. Each test registers a local user, a buddy
 * and a session in the shared messenger. Its helpers build stored messages and turn them into list
 * items. The adapter then merges the batches by time and adds synthetic rows for time headers, the
 * new-message mark and the loading footer. The test checks the displayed order, bound texts,
 * merging, highlight and pin flags, and the say-hi row of an empty chat.
 */
package com.belrozo.videobox.view.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrozo.videobox.ptapp.IMProtos;
import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.ptapp.mm.ZoomBuddy;
import com.belrozo.videobox.ptapp.mm.ZoomChatSession;
import com.belrozo.videobox.ptapp.mm.ZoomMessage;
import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.zoom.sdk.ZoomSDK;
import us.zoom.videomeetings.R;

/** The chat message list of a one-to-one session with Bob, on the stand-in messenger. */
@RunWith(RobolectricTestRunner.class)
public class MMMessageListAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The messenger comes from the PTApp singleton and is shared by all tests, so its state
     * outlives each one.
     */
    private final ZoomMessenger messenger = PTApp.getInstance().getZoomMessenger();
    private ZoomChatSession session;
    private String sessionId;

    @Before
    public void setUp() {
        ZoomSDK.getInstance().initialize(app, "127.0.0.1");
        messenger.setMyself(new ZoomBuddy("me@chat", "Me"));
        // The nanoTime suffix gives each test its own buddy and session id inside the shared
        // messenger.
        sessionId = "bob@chat" + System.nanoTime();
        ZoomBuddy bob = new ZoomBuddy(sessionId, "Bob");
        messenger.addBuddy(bob);
        session = new ZoomChatSession(bob, false);
        messenger.addSession(sessionId, session);
    }

    /**
     * Stores the message in the session as well as returning it; its text is "text " plus the id.
     */
    private ZoomMessage message(String id, String from, long time) {
        ZoomMessage msg = new ZoomMessage(id, from, "text " + id, time);
        session.addMessage(msg);
        return msg;
    }

    private List<MMMessageItem> items(ZoomMessage... messages) {
        List<MMMessageItem> items = new ArrayList<>();
        for (ZoomMessage msg : messages) {
            items.add(MMMessageItem.fromZoomMessage(msg, sessionId, messenger, false, false, app, null, null));
        }
        return items;
    }

    /**
     * Collects the message id of every displayed row, including synthetic rows such as time
     * headers, the mark and the loading item.
     */
    private static List<String> rows(MMMessageListAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (MMMessageItem item : adapter.getDisplayedMessages()) {
            ids.add(item.messageId);
        }
        return ids;
    }

    /**
     * Assumes each item view is a FrameLayout whose first child is the TextView to read.
     */
    private String bind(MMMessageListAdapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(app), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) ((FrameLayout) holder.itemView).getChildAt(0)).getText().toString();
    }

    @Test
    public void timeHeadersNewMessageMarkFailedSendsLastAndPaging() {
        ZoomMessage m1 = message("m1", sessionId, 1_000_000);
        ZoomMessage m2 = message("m2", "me@chat", 1_060_000);
        ZoomMessage m3 = message("m3", sessionId, 1_500_000);
        ZoomMessage m4 = message("m4", "me@chat", 1_400_000);
        m4.sendFailed = true;
        MMMessageListAdapter adapter = new MMMessageListAdapter(app, sessionId);

        // The batches arrive out of order, and m4 (1,400,000) is older than m3 (1,500,000).
        adapter.addMessageItems(items(m4, m3), 2);
        adapter.addMessageItems(items(m2, m1), 1);
        adapter.setNewMessageMark(1_450_000);
        // The rows are sorted by time. m2 comes 60,000 ms after m1 and gets no header, while m3
        // gets its own. The mark at 1,450,000 goes before m3's header. The failed m4 goes last,
        // even though it is older than m3.
        assertEquals(Arrays.asList("time1000000", "m1", "m2", "MSGID_NEW_MSG_MARK_ID", "time1500000", "m3", "m4"), rows(adapter));
        // An incoming message is bound with the buddy's screen name as a prefix.
        assertEquals("Bob: text m1", bind(adapter, 1));
        assertEquals(app.getString(R.string.zm_mm_lbl_new_messages), bind(adapter, 3));
        // 1,500,000 lies after the mark at 1,450,000.
        assertTrue(adapter.isAfterNewMessageMark(1_500_000));

        // A mark of 0 removes the mark row.
        adapter.setNewMessageMark(0);
        adapter.showLoadingFooter();
        adapter.notifyDataSetChanged();
        // The loading footer appears before the failed m4, which stays last.
        assertEquals(Arrays.asList("time1000000", "m1", "m2", "time1500000", "m3", "LOADING_ITEM_ID", "m4"), rows(adapter));
        assertEquals(app.getString(R.string.zm_mm_lbl_loading), bind(adapter, 5));
    }

    @Test
    public void mergingRulesAndTheHighlight() {
        ZoomMessage m1 = message("m1", sessionId, 1_000_000);
        ZoomMessage m2 = message("m2", sessionId, 1_010_000);
        ZoomMessage m3 = message("m3", sessionId, 1_020_000);
        m1.unread = true;
        m2.unread = true;
        // m1 and m2 carry the unread flag, while m3 is marked unread through the session.
        session.markUnread("m3");
        MMMessageListAdapter adapter = new MMMessageListAdapter(app, sessionId);
        adapter.addMessageItems(items(m1, m2, m3), 2);
        adapter.setPinMessageInfo(new IMProtos.PinMessageInfo(new IMProtos.MessageInfo("m3"), "me@chat", true));
        List<MMMessageItem> shown = adapter.getDisplayedMessages();
        // An unread message from the same sender merges with the next one, unless that one is marked unread.
        assertTrue(shown.get(2).mergedWithPrevious);
        assertFalse(shown.get(3).mergedWithPrevious);

        // Binding row 1 applies the highlight to m1; moving it to m2 and rebinding row 1 clears
        // m1's flag.
        adapter.setHighlightMessageId("m1");
        bind(adapter, 1);
        assertTrue(shown.get(1).isHighlighted);
        adapter.setHighlightMessageId("m2");
        bind(adapter, 1);
        bind(adapter, 3);
        assertFalse(shown.get(1).isHighlighted);
        // Row 3 is m3, which the pin info names.
        assertTrue(shown.get(3).isPinned);
    }

    @Test
    public void anEmptyOneToOneChatOffersToSayHi() {
        MMMessageListAdapter adapter = new MMMessageListAdapter(app, sessionId);
        adapter.notifyDataSetChanged();
        assertEquals(0, adapter.getItemCount());
        adapter.setSayHiEnabled(true);
        assertEquals(1, adapter.getItemCount());
        // An empty chat has no rows until say-hi is enabled; it then shows one row of view type
        // 51.
        assertEquals(51, adapter.getItemViewType(0));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(app), 51);
        adapter.bindViewHolder(holder, 0);
        TextView text = holder.itemView.findViewById(R.id.txtMessage);
        assertEquals("Say hi to Bob", text.getText().toString());
        // The whole 13-character greeting carries exactly one StyleSpan.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, 13, StyleSpan.class).length);
    }
}
