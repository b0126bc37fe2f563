/*
 * Checks the floating mini window over a joined meeting. Each test first joins through a web link
 * and adds a second participant, and afterwards dismisses the singleton window and leaves, so no
 * state carries into the next test. The test follows the window from minimize through the
 * overlay-permission request and its result. It then checks the overlay's type and size, its video
 * and share content, drag clamping, and a tap that returns to the meeting and removes the overlay.
 */
package com.belrozo.videobox.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.belrozo.videobox.IntegrationActivity;
import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.confapp.ConfMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import us.zoom.sdk.ZoomSDK;

/** The floating mini meeting window over a joined meeting. */
@RunWith(RobolectricTestRunner.class)
public class MiniMeetingWindowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The participant whose node id the window is expected to show in its video units and in the
     * share.
     */
    private CmmUser bob;

    @Before
    public void joinMeeting() {
        ZoomSDK.getInstance().initialize(app, "127.0.0.1");
        // Handing a join link to the meeting service puts each test inside a meeting before it
        // starts.
        ZoomSDK.getInstance().getMeetingService().handZoomWebUrl("https://127.0.0.1/j/123123123");
        bob = ConfMgr.getInstance().addUser("Bob", true);
        // The join and the new participant settle through posted work, so the looper idles before
        // any test runs.
        idle();
    }

    @After
    public void leave() {
        // The window is a singleton, so it must be dismissed here or it would remain over the next
        // test.
        MiniMeetingWindow.getInstance().dismiss();
        ConfMgr.getInstance().leaveConference();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlays() {
        // Overlays are read from Robolectric's shadow of the application's window manager, which
        // keeps every added view in order.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    @Test
    public void minimizeShowsTheMeetingAndATapReturnsToIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without overlay permission, minimizing is expected to open the system overlay-permission
        // page for result, using request code 1100.
        MiniMeetingWindow.getInstance().minimize(activity);
        ShadowActivity.IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", permission.intent.getAction());
        assertEquals(1100, permission.requestCode);

        // The permission is granted in the shadow settings before the result is passed back, so
        // handling the result can add the overlay.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(MiniMeetingWindow.getInstance().handleOverlayResult(1100, activity));
        // The meeting screen dismisses the window when it resumes from the permission page; that
        // first dismiss is absorbed, so the window stays.
        MiniMeetingWindow.getInstance().dismiss();
        idle();
        // The most recently added view is the mini window.
        View window = overlays().get(overlays().size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // The overlay is laid out at 120 by 180.
        assertEquals(120, params.width);
        assertEquals(180, params.height);
        assertTrue(ConfMgr.getInstance().getVideoObj().getVideoUnits().stream().anyMatch(u -> u.getUser() == bob.getNodeId()));

        // A share started by the participant is expected to switch the window to that share once
        // the looper idles.
        ConfMgr.getInstance().getShareObj().startShare(bob.getNodeId());
        idle();
        assertTrue(ConfMgr.getInstance().getShareObj().isShowingShareOf(bob.getNodeId()));

        // A drag from (100, 100) toward x = -900 must leave the window at x = 0, not off screen,
        // and releasing after a drag keeps the window.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, -900, 150, 0));
        assertEquals(0, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, -900, 150, 0));
        assertTrue(overlays().contains(window));
        // A fresh down and up at the same point within 50 ms counts as a tap: it is expected to
        // start IntegrationActivity and remove the overlay.
        t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(IntegrationActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(overlays().contains(window));
    }
}
