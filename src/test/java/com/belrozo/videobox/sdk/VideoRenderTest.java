/*
 * Robolectric tests of the video tile manager inside a joined meeting. Before each test,
 * joinMeeting initializes the SDK, joins through a meeting URL, adds a remote user Bob and records
 * the local user, and leave ends the conference afterwards. Tests create tiles in numbered slots
 * through VideoRenderManager, then check what VideoSessionMgr reports for them: the shown user,
 * the bounds and the avatar picture rects. The last two tests cover SdkGuardedRenderer, which
 * draws only while a conference is joined and stops after one queued run. The main looper is idled
 * after each state change, so posted work runs before the assertions.
 */
package com.belrozo.videobox.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;

import com.belrozo.videobox.confapp.CmmUser;
import com.belrozo.videobox.confapp.ConfMgr;
import com.belrozo.videobox.confapp.RendererUnitInfo;
import com.belrozo.videobox.confapp.SdkConfUIBridge;
import com.belrozo.videobox.confapp.VideoSessionMgr;
import com.belrozo.videobox.view.video.ZPGLTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MobileRTCVideoUnitRenderInfo;
import us.zoom.sdk.ZoomSDK;

/** Video tiles, drawing one tile, and the GL rendering guard, in a joined meeting. */
@RunWith(RobolectricTestRunner.class)
public class VideoRenderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VideoRenderManager tiles;
    private CmmUser me;
    private CmmUser bob;

    /**
     * Runs before every test; the guard test also calls it directly to rejoin after leaving.
     */
    @Before
    public void joinMeeting() {
        ZoomSDK.getInstance().initialize(app, "127.0.0.1");
        tiles = VideoRenderManager.getInstance();
        ZoomSDK.getInstance().getMeetingService().handZoomWebUrl("https://127.0.0.1/j/777888999");
        bob = ConfMgr.getInstance().addUser("Bob", true);
        me = ConfMgr.getInstance().getMyself();
        // Drains the work queued on the main looper, so the join and the added user have settled
        // before any test starts.
        idle();
    }

    @After
    public void leave() {
        ConfMgr.getInstance().leaveConference();
        idle();
    }

    private static void idle() {
        // Runs every task posted to the main looper; without it, posted callbacks would not take
        // effect before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VideoSessionMgr video() {
        return ConfMgr.getInstance().getVideoObj();
    }

    /**
     * Scans the session's units in order and returns the first one showing that user id, or null
     * if none does; the removal checks rely on that null.
     */
    private static VideoRendererUnit unitShowing(long userId) {
        for (VideoRendererUnit unit : video().getVideoUnits()) {
            if (unit.getUser() == userId) {
                return unit;
            }
        }
        return null;
    }

    @Test
    public void tilesForActiveSpeakerPinnedUserAndShare() {
        // This is the baseline; the test must destroy every unit it makes so the count returns to
        // this number at the end.
        int unitsBefore = video().getVideoUnits().size();
        assertTrue(tiles.createSlotVideoUnit(1080, 1920, 1));
        // The active-speaker unit goes in slot 1, which was just created, and first shows Bob.
        assertTrue(tiles.createActiveVideoUnit(new MobileRTCVideoUnitRenderInfo(0, 0, 100, 50), 1080, 1920, 1));
        VideoRendererUnit active = unitShowing(bob.getNodeId());
        assertEquals(bob.getNodeId(), video().getShownUser(active.getRendererInfo()));

        assertTrue(tiles.createUserVideoUnit(new MobileRTCVideoUnitRenderInfo(0, 50, 50, 50), 1080, 1920, 1, me.getNodeId()));
        // A second unit for the same user in the same slot is refused.
        assertFalse(tiles.createUserVideoUnit(new MobileRTCVideoUnitRenderInfo(0, 50, 50, 50), 1080, 1920, 1, me.getNodeId()));
        // The existing unit is resized in place: 50% of 1080 and 50% of 1920 put its left at 540
        // and its top at 960.
        tiles.updateUserVideoUnit(new MobileRTCVideoUnitRenderInfo(50, 50, 150, 50), 1080, 1920, 1, me.getNodeId());
        VideoRendererUnit pinned = unitShowing(me.getNodeId());
        assertEquals(new Rect(540, 960, 1620, 1920), new Rect(pinned.getLeft(), pinned.getTop(), pinned.getRight(), pinned.getBottom()));

        CmmUser carol = ConfMgr.getInstance().addUser("Carol", true);
        // Carol joins as a third user and is made the active speaker before slot 1's active unit
        // is refreshed.
        ConfMgr.getInstance().setActiveSpeaker(carol.getNodeId());
        tiles.refreshActiveVideo(1);
        assertEquals(1, video().getShownUser(active.getRendererInfo()));

        // Slot 2 does not exist yet, so starting a share there returns -1.
        assertEquals(-1, tiles.startShareUnit(new RendererUnitInfo(0, 0, 1080, 1920), 1080, 1920, 1, bob.getNodeId()));
        assertTrue(tiles.createSlotVideoUnit(1080, 1920, 2));
        // A positive return identifies the share unit; updateShareUnit returns the same id while
        // the unit exists and 0 once removeShareUnit has run.
        long share = tiles.startShareUnit(new RendererUnitInfo(0, 0, 1080, 1920), 1080, 1920, 2, bob.getNodeId());
        assertTrue(share > 0);
        assertEquals(share, tiles.updateShareUnit(new RendererUnitInfo(0, 0, 540, 960), 1080, 1920, 2));
        assertTrue(ConfMgr.getInstance().getShareObj().isShowingShareOf(bob.getNodeId()));

        tiles.removeUserVideoUnit(me.getNodeId(), 1);
        assertNull(unitShowing(me.getNodeId()));
        tiles.removeShareUnit(2);
        assertEquals(0, tiles.updateShareUnit(new RendererUnitInfo(0, 0, 540, 960), 1080, 1920, 2));
        // Destroying both slots removes the units left in them, so the count falls back to the
        // baseline.
        tiles.destroySlot(1);
        tiles.destroySlot(2);
        assertFalse(tiles.hasSlotVideoUnit(1));
        assertEquals(unitsBefore, video().getVideoUnits().size());
    }

    @Test
    public void oneTileDrawsTheAvatarWhileTheUserHasNoVideo() {
        CmmUser phone = ConfMgr.getInstance().addUser("Dial-in", false);
        // The user is marked as a call-in with no video, so the unit draws pictures instead of
        // video.
        phone.pureCallIn = true;
        assertTrue(tiles.createSlotVideoUnit(1080, 1920, 3));
        assertTrue(tiles.createUserVideoUnit(new MobileRTCVideoUnitRenderInfo(0, 0, 50, 50), 1080, 1920, 3, phone.getNodeId()));
        long renderer = unitShowing(phone.getNodeId()).getRendererInfo();
        // The 96dp phone icon is enlarged to the 200dp minimum and centred in the 540x960 unit.
        assertEquals(new Rect(170, 380, 370, 580), video().getPic(renderer, 0));
        // Index 1 is a second picture, anchored at the unit's bottom-left corner: bottom 960, left
        // 0.
        Rect name = video().getPic(renderer, 1);
        assertEquals(960, name.bottom);
        assertEquals(0, name.left);

        // Once video is on, the refresh and the visible slot clear picture 0.
        phone.videoOn = true;
        tiles.refreshUserVideo(phone.getNodeId(), 3);
        tiles.setSlotVisible(3, true);
        assertNull(video().getPic(renderer, 0));
        tiles.destroySlot(3);
    }

    @Test
    public void aWideShortPictureIsEnlargedToTheMinimumHeight() throws Exception {
        // Writes a 300x50 PNG to a temporary file, and this file becomes Ann's local picture.
        File picture = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CmmUser ann = ConfMgr.getInstance().addUser("Ann", false);
        ann.localPicPath = picture.getPath();
        assertTrue(tiles.createSlotVideoUnit(1080, 1920, 4));
        // The unit is 540x960 (50% of 1080 and 1920), so the 90 px tall picture is centred with
        // its top at (960 - 90) / 2 = 435.
        assertTrue(tiles.createUserVideoUnit(new MobileRTCVideoUnitRenderInfo(0, 0, 50, 50), 1080, 1920, 4, ann.getNodeId()));
        // 300x50 becomes 1200x200 (200dp tall), then fits the 540 px width: 540x90.
        assertEquals(new Rect(0, 435, 540, 525), video().getPic(unitShowing(ann.getNodeId()).getRendererInfo(), 0));
        tiles.destroySlot(4);
    }

    @Test
    public void guardSkipsDrawingUntilTheConferenceAppIsReadyAndStopsAfterOneFrame() {
        // Leaves first, so the renderer is created while no conference is joined.
        ConfMgr.getInstance().leaveConference();
        idle();
        ZPGLTextureView view = new ZPGLTextureView(app, null);
        SdkGuardedRenderer renderer = new SdkGuardedRenderer(view, 0);
        view.setRenderer(renderer);
        view.requestRender();
        idle();
        // A render requested before the join draws nothing.
        assertEquals(0, renderer.getDrawnFrameCount());

        // Rejoins the meeting; the @After method leaves it again.
        joinMeeting();
        view.requestRender();
        idle();
        assertEquals(1, renderer.getDrawnFrameCount());
        // Calling stopAfterRun twice queues only one GL task, and the renderer reports itself
        // stopped at once.
        renderer.stopAfterRun();
        renderer.stopAfterRun();
        assertFalse(renderer.isRunning());
        assertEquals(1, SdkConfUIBridge.getGLRunTaskCount());
        // Idling runs the queued task, which draws one more frame and empties the GL task queue.
        idle();
        assertEquals(2, renderer.getDrawnFrameCount());
        assertEquals(0, SdkConfUIBridge.getGLRunTaskCount());
    }

    @Test
    public void losingTheGLContextWithoutAPendingStopStillStopsTheRenderer() {
        SdkGuardedRenderer renderer = new SdkGuardedRenderer(new ZPGLTextureView(app, null), 0);
        // This renderer never rendered and had no stopAfterRun call, yet losing the context still
        // stops it.
        renderer.beforeGLContextDestroyed();
        assertFalse(renderer.isRunning());
    }
}
