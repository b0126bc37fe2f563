/*
 * Checks the timer-driven caches and the tip session. The user-command and user-event caches
 * collect ids and hand them to a listener in batches. A large burst is held back one period and
 * then delivered as a bulk. After stop, additions are refused. The tip session reacts to activity
 * results, inner messages and status-change commands only between onStart and onStop; the context
 * manager's send calls report whether it took them.
 */
package com.belrozo.videobox.conference.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belrozo.videobox.conference.context.cache.UserCmdCachePolicy;
import com.belrozo.videobox.conference.context.cache.UserEventCachePolicy;
import com.belrozo.videobox.conference.context.tip.TipSession;
import com.belrozo.videobox.conference.model.data.StatusChangeBean;
import com.belrozo.videobox.conference.model.message.ConfInnerMsg;
import com.belrozo.videobox.conference.model.message.ConfUICommand;
import com.belrozo.videobox.conference.model.message.ZmConfInnerMsgType;
import com.belrozo.videobox.conference.model.message.ZmConfUICmdType;
import com.belrozo.videobox.conference.model.session.SessionConfig;
import com.belrozo.videobox.conference.model.session.SessionContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import us.zoom.androidlib.app.ZMActivity;

/** Batching of user updates, and the meeting tips. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceSessionsTest {
    /**
     * Advances the main looper by one second so one flush period passes; the assertions count
     * flushes per tick.
     */
    private static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void userCommandsAndEventsAreFlushedInBatchesOnEachTick() {
        List<String> flushed = new ArrayList<>();
        UserCmdCachePolicy commands = new UserCmdCachePolicy();
        // Each flush is recorded as an optional "bulk " prefix, the command and its id list, for
        // example "5[11, 12]".
        commands.startWithListener((bulk, cmd, ids) -> flushed.add((bulk ? "bulk " : "") + cmd + ids));
        assertTrue(commands.addUserCmd(5, 11));
        assertTrue(commands.addUserCmd(5, 12));
        // Command type 99 is expected to be refused, and its id never shows up in a flush.
        assertFalse(commands.addUserCmd(99, 13));
        tick();
        // Both ids of command 5 arrive in one flush, in the order they were added.
        assertEquals("[5[11, 12]]", flushed.toString());

        // 250 ids at once grow too fast to flush; on the next tick they are held and go as a bulk.
        for (long id = 1; id <= 250; id++) {
            commands.addUserCmd(10, id);
        }
        tick();
        // After the first tick the 250-id burst is held, so the list still has only the first
        // flush.
        assertEquals(1, flushed.size());
        tick();
        // The second tick delivers the whole burst as one bulk flush, with its ids in insertion
        // order.
        assertTrue(flushed.get(1).startsWith("bulk 10[1, 2, 3"));
        commands.stop();
        // Once stopped, the cache refuses new commands.
        assertFalse(commands.addUserCmd(5, 14));

        UserEventCachePolicy events = new UserEventCachePolicy();
        // Each event flush is recorded as its bulk flag, event type, list size and the first
        // entry's user id.
        events.startWithListener((bulk, type, list) -> flushed.add(bulk + " " + type + " " + list.size() + " " + list.get(0).userId));
        assertTrue(events.addUserEvent(1, 21, 1000L, 0));
        tick();
        // Index 2 because the two command flushes came first; a single event goes out as a
        // non-bulk flush of type 1 with one entry, for user 21.
        assertEquals("false 1 1 21", flushed.get(2));
        events.stop();
    }

    @Test
    public void voteSubmittedTipAndStatusChanges() {
        // A fully set-up activity, so the tip session can show fragments in its fragment manager.
        ZMActivity activity = Robolectric.buildActivity(ZMActivity.class).setup().get();
        TipSession tips = new TipSession(new SessionConfig(), new SessionContext());
        ConfContextManager context = ConfContextManager.getInstance();
        // This status change is expected to be accepted while the session runs; the (48, 0) change
        // below is expected to be refused.
        StatusChangeBean liveStreamTimeOut = new StatusChangeBean(49, 2);
        ConfInnerMsg<String> showTip = new ConfInnerMsg<>(ZmConfInnerMsgType.SHOW_MESSAGE_TIP, "tip");
        // Starting the session for the main group is what lets the context manager route messages
        // and commands to it.
        tips.onStart(activity, ZmContextGroupSessionType.MAIN);

        // Request code 1011 with RESULT_OK is consumed; the vote-submitted tip is added through
        // posted work, so the looper must idle before the lookup.
        assertTrue(tips.onActivityResult(activity, 1011, Activity.RESULT_OK, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TIP_VOTE_SUBMITTED"));
        // The same request code with a cancelled result is not consumed.
        assertFalse(tips.onActivityResult(activity, 1011, Activity.RESULT_CANCELED, null));
        assertTrue(context.sendInnerMsg(activity, showTip));
        assertTrue(context.sendUICommand(new ConfUICommand<>(ZmConfUICmdType.CONF_CMD_STATUS_CHANGED, liveStreamTimeOut)));
        assertFalse(context.sendUICommand(new ConfUICommand<>(ZmConfUICmdType.CONF_CMD_STATUS_CHANGED, new StatusChangeBean(48, 0))));

        // After onStop the same message and command are expected to go unhandled.
        tips.onStop(activity);
        assertFalse(context.sendInnerMsg(activity, showTip));
        assertFalse(context.sendUICommand(new ConfUICommand<>(ZmConfUICmdType.CONF_CMD_STATUS_CHANGED, liveStreamTimeOut)));
    }
}
