package us.zoom.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belrozo.videobox.IntegrationActivity;
import com.belrozo.videobox.JoinByURLActivity;
import com.belrozo.videobox.confapp.ConfMgr;
import com.belrozo.videobox.confapp.SdkConfUIBridge;
import com.belrozo.videobox.conference.media.ConfMediaController;
import com.belrozo.videobox.ptapp.PTApp;
import com.belrozo.videobox.ptapp.PTUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The meeting service's jobs, through ZoomSDK's public calls, on the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public class MeetingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> statuses = new ArrayList<>();
    /**
     * Records each callback as status/error/internal, for example MEETING_STATUS_FAILED/15/3, so a
     * test compares the whole ordered history as one list string.
     */
    private final MeetingServiceListener listener = (status, error, internal) -> statuses.add(status + "/" + error + "/" + internal);
    private MeetingService meetings;

    @Before
    public void setUp() {
        ZoomSDK.getInstance().initialize(app, "127.0.0.1");
        meetings = ZoomSDK.getInstance().getMeetingService();
        meetings.addListener(listener);
    }

    @After
    public void tearDown() {
        // The listener goes first so teardown statuses don't join statuses; each engine step is
        // followed by idle so its posted work ends within this test, and sign-on is reset because
        // several tests turn it on.
        meetings.removeListener(listener);
        ConfMgr.getInstance().leaveConference();
        idle();
        meetings.notifyVideoConfInstanceDestroyed();
        idle();
        PTApp.getInstance().setWebSignedOn(false);
    }

    /**
     * Runs everything queued on the main looper; status callbacks and dial-out results are checked
     * only after it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the launched JoinByURLActivity, which hands the URL to the engine; returns the URL. */
    private String openLaunchedUrl() {
        // Pops the oldest started activity, which must be JoinByURLActivity; creating it is enough
        // for the engine to act on the URL, and idle then delivers the resulting statuses.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(JoinByURLActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(JoinByURLActivity.class, intent).create();
        idle();
        return intent.getDataString();
    }

    @Test
    public void joinByNumberWithNamePasswordAndTokens() {
        JoinMeetingParam4WithoutLogin params = new JoinMeetingParam4WithoutLogin();
        params.meetingNo = "123456789";
        params.displayName = "Ann Lee";
        params.password = "se cret";
        params.webinarToken = "wt1";
        params.zoomAccessToken = "zak1";
        JoinMeetingOptions options = new JoinMeetingOptions();
        options.no_audio = true;
        options.no_video = true;

        // 0 means accepted; a rejected join returns 99 or 101 instead, as
        // joinAndStartRefuseBadParameters shows.
        assertEquals(0, meetings.joinMeetingWithParams(app, params, options));
        // Spaces become '+', so "Ann Lee" is sent as Ann+Lee and "se cret" as se+cret; the webinar
        // and access tokens follow the password.
        assertEquals("zoomus://127.0.0.1/join?confno=123456789&uname=Ann+Lee&pwd=se+cret&tk=wt1&toke4enfrocelogin=zak1"
                + "&show_water_mark=1&meeting_views_options=0&invite_options=0&zc=24", openLaunchedUrl());
        // Exactly two statuses, connecting then in meeting, each with error and internal code 0.
        assertEquals("[MEETING_STATUS_CONNECTING/0/0, MEETING_STATUS_INMEETING/0/0]", statuses.toString());
        assertEquals(123456789L, meetings.getCurrentRtcMeetingNumber());
        // no_video leaves the user's own video off once in the meeting.
        assertFalse(ConfMgr.getInstance().getMyself().videoOn);
    }

    @Test
    public void startInstantByNumberAndWithoutLogin() {
        // Not signed on, an instant start returns 101; after setWebSignedOn(true), the same call
        // returns 0.
        assertEquals(101, meetings.startInstantMeeting(app, new StartMeetingOptions()));
        PTApp.getInstance().setWebSignedOn(true);
        assertEquals(0, meetings.startInstantMeeting(app, new StartMeetingOptions()));
        // The URL carries confno=0, yet a positive meeting number is assigned, as asserted below.
        assertEquals("zoomus://127.0.0.1/start?confno=0&show_water_mark=1&meeting_views_options=0&invite_options=0&zc=0", openLaunchedUrl());
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
        assertTrue(meetings.isCurrentMeetingHost());
        assertTrue(meetings.getCurrentRtcMeetingNumber() > 0);
        meetings.leaveCurrentMeeting(false);
        idle();

        StartMeetingParams4NormalUser byNumber = new StartMeetingParams4NormalUser();
        byNumber.meetingNo = "555000111";
        assertEquals(0, meetings.startMeetingWithParams(app, byNumber, null));
        assertEquals("zoomus://127.0.0.1/start?confno=555000111&show_water_mark=1", openLaunchedUrl());
        assertEquals(555000111L, meetings.getCurrentRtcMeetingNumber());
        meetings.leaveCurrentMeeting(false);
        idle();

        PTApp.getInstance().setWebSignedOn(false);
        StartMeetingParamsWithoutLogin withoutLogin = new StartMeetingParamsWithoutLogin();
        withoutLogin.vanityID = "team.room";
        withoutLogin.userId = "u1";
        withoutLogin.zoomAccessToken = "zak2";
        withoutLogin.displayName = "Host\nOne";
        withoutLogin.userType = 2;
        assertEquals(0, meetings.startMeetingWithParams(app, withoutLogin, new StartMeetingOptions()));
        // The newline in "Host\nOne" is dropped, giving HostOne both in the URL and as the screen
        // name checked below.
        assertEquals("zoomus://127.0.0.1/start?confno=0&sdkVanityID=team.room&stype=0&sid=u1&uid=u1&zak=zak2&uname=HostOne"
                + "&show_water_mark=1&meeting_views_options=0&invite_options=0&zc=0", openLaunchedUrl());
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
        assertEquals("HostOne", ConfMgr.getInstance().getMyself().getScreenName());
    }

    /**
     * Enters a meeting as a participant with default options; the join must return 0 and the
     * launched URL is run.
     */
    private void joinMeeting(String number) {
        JoinMeetingParams params = new JoinMeetingParams();
        params.meetingNo = number;
        params.displayName = "Ann";
        assertEquals(0, meetings.joinMeetingWithParams(app, params, new JoinMeetingOptions()));
        openLaunchedUrl();
    }

    @Test
    public void leaveOrEndTheMeeting() {
        joinMeeting("111222333");
        // Leaving with true as a participant does not end the meeting, and the status returns to
        // idle.
        meetings.leaveCurrentMeeting(true);
        idle();
        assertFalse(ConfMgr.getInstance().isMeetingEnded());
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, meetings.getMeetingStatus());

        PTApp.getInstance().setWebSignedOn(true);
        // Started as a signed-on host this time, so leaving with true ends the meeting; statuses
        // is cleared first so only the leave's two statuses remain.
        meetings.startInstantMeeting(app, null);
        openLaunchedUrl();
        statuses.clear();
        meetings.leaveCurrentMeeting(true);
        idle();
        assertTrue(ConfMgr.getInstance().isMeetingEnded());
        assertEquals("[MEETING_STATUS_DISCONNECTING/0/0, MEETING_STATUS_IDLE/0/0]", statuses.toString());
    }

    @Test
    public void returnToTheMeetingScreen() {
        meetings.returnToMeeting(app);
        // Without a meeting nothing is launched, so no started activity is recorded.
        assertNull(shadowOf(app).getNextStartedActivity());

        joinMeeting("111222333");
        meetings.returnToMeeting(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(IntegrationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IntegrationActivity.ACTION_RETURN_TO_MEETING, intent.getAction());
        meetings.removeMeetingNotification(app);
    }

    @Test
    public void pauseAndResumeMedia() {
        // Outside a meeting, pausing has no effect and the microphone can't be retrieved.
        meetings.pauseCurrentMeeting();
        assertFalse(ConfMediaController.getInstance().isPaused());
        assertFalse(meetings.tryRetrieveMicrophone());

        joinMeeting("111222333");
        meetings.pauseCurrentMeeting();
        // In a meeting, pause sets the media controller paused and blocks the microphone, and
        // resume undoes both.
        assertTrue(ConfMediaController.getInstance().isPaused());
        assertFalse(meetings.tryRetrieveMicrophone());
        meetings.resumeCurrentMeeting();
        assertFalse(ConfMediaController.getInstance().isPaused());
        assertTrue(meetings.tryRetrieveMicrophone());
    }

    @Test
    public void dialOutStartQueryStatusAndCancel() {
        List<Integer> dialOut = new ArrayList<>();
        DialOutStatusListener dialOutListener = dialOut::add;
        meetings.addDialOutListener(dialOutListener);
        // Dialling out before joining is refused, and the listener records nothing for it.
        assertFalse(meetings.dialOutUser("+15550100", "Bob", true));

        joinMeeting("111222333");
        assertTrue(meetings.isDialoutSupported());
        assertTrue(meetings.dialOutUser("+15550100", "Bob", true));
        idle();
        assertTrue(meetings.isDialOutInProgress());
        // A second dial-out while one is in progress is refused; once it is cancelled, a further
        // cancel returns false.
        assertFalse(meetings.dialOutUser("+15550101", "Carl", false));
        assertTrue(meetings.cancelDialOut(true));
        idle();
        assertFalse(meetings.isDialOutInProgress());
        assertFalse(meetings.cancelDialOut(true));

        assertTrue(meetings.dialOutUser("+15550101", "Carl", false));
        assertTrue(meetings.cancelDialOut(false));
        idle();
        // Each dial-and-cancel round reports the same two values, whether the cancel was passed
        // true or false.
        assertEquals("[1, 2, 1, 2]", dialOut.toString());
        meetings.removeDialOutListener(dialOutListener);
    }

    @Test
    public void meetingInfoQueries() {
        assertFalse(meetings.isCurrentMeetingLocked());
        // A /j/<number> web URL joins directly, with no activity to run; a URL without that form
        // returns false.
        assertTrue(meetings.handZoomWebUrl("https://127.0.0.1/j/444555666?pwd=x"));
        idle();
        assertFalse(meetings.handZoomWebUrl("https://127.0.0.1/profile"));
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
        assertEquals(444555666L, meetings.getCurrentRtcMeetingNumber());
        // The meeting URL keeps only the path, dropping the pwd query.
        assertEquals("https://127.0.0.1/j/444555666", meetings.getCurrentMeetingUrl());
        assertEquals(36, meetings.getCurrentRtcMeetingID().length());
        assertFalse(meetings.isCurrentMeetingHost());
        assertFalse(meetings.isInviteRoomSystemSupported());
        // Setting the lock flag on the status object is enough for isCurrentMeetingLocked to
        // report it.
        ConfMgr.getInstance().getConfStatusObj().confLocked = true;
        assertTrue(meetings.isCurrentMeetingLocked());
        // Two calls return the same helper instance.
        assertSame(meetings.getInviteRoomSystemHelper(), meetings.getInviteRoomSystemHelper());
    }

    /**
     * Unlike openLaunchedUrl, this reads the URL without running the activity, so no meeting is
     * entered and no status changes.
     */
    private String launchedUrl() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void joinAndStartRefuseBadParameters() {
        JoinMeetingParams join = new JoinMeetingParams();
        // Null params, no number, a number with a non-digit, or both a number and a vanity id each
        // return 99; a vanity id alone is accepted, with confno=0 and an empty uname.
        assertEquals(99, meetings.joinMeetingWithParams(app, null, null));
        assertEquals(99, meetings.joinMeetingWithParams(app, join, null));
        join.meetingNo = "12x";
        assertEquals(99, meetings.joinMeetingWithParams(app, join, null));
        join.vanityID = "room.1";
        assertEquals(99, meetings.joinMeetingWithParams(app, join, null));
        join.meetingNo = null;
        assertEquals(0, meetings.joinMeetingWithParams(app, join, null));
        assertEquals("zoomus://127.0.0.1/join?confno=0&sdkVanityID=room.1&uname=&show_water_mark=1", launchedUrl());

        StartMeetingParams4NormalUser normal = new StartMeetingParams4NormalUser();
        // A start with neither a number nor a vanity id returns 99.
        assertEquals(99, meetings.startMeetingWithParams(app, normal, null));
        StartMeetingParamsWithoutLogin withoutLogin = new StartMeetingParamsWithoutLogin();
        withoutLogin.userId = "u1";
        withoutLogin.displayName = "Host";
        withoutLogin.meetingNo = "321321321";
        // Without a token, with a userType of 7, or with a number of "0" or none, the
        // without-login start returns 99.
        assertEquals(99, meetings.startMeetingWithParams(app, withoutLogin, null));
        withoutLogin.zoomAccessToken = "zak";
        withoutLogin.userType = 7;
        assertEquals(99, meetings.startMeetingWithParams(app, withoutLogin, null));
        withoutLogin.userType = 0;
        withoutLogin.meetingNo = "0";
        assertEquals(99, meetings.startMeetingWithParams(app, withoutLogin, null));
        withoutLogin.meetingNo = null;
        assertEquals(99, meetings.startMeetingWithParams(app, withoutLogin, null));
        withoutLogin.meetingNo = "321321321";
        PTApp.getInstance().setWebSignedOn(true);
        // With every field valid but the web sign-on on, the without-login start returns 101.
        assertEquals(101, meetings.startMeetingWithParams(app, withoutLogin, null));
        normal.meetingNo = "1";
        normal.vanityID = "v";
        // A number and a vanity id together are refused for a normal start too.
        assertEquals(99, meetings.startMeetingWithParams(app, normal, null));

        joinMeeting("111222333");
        // Inside a meeting, both a join and an instant start return 101.
        assertEquals(101, meetings.joinMeetingWithParams(app, join, null));
        assertEquals(101, meetings.startInstantMeeting(app, null));
    }

    @Test
    public void meetingOptionsGoIntoTheUrl() {
        PTApp.getInstance().setWebSignedOn(true);
        StartMeetingOptions options = new StartMeetingOptions();
        // The 40-character id arrives cut to its first 32 characters, and "Team sync" is sent as
        // Team+sync.
        options.participant_id = "0123456789012345678901234567890123456789";
        options.custom_meeting_id = "Team sync";
        options.no_invite = true;
        options.no_bottom_toolbar = true;
        options.no_unmute_confirm_dialog = true;
        options.no_video = true;
        options.meeting_views_options = 6;
        assertEquals(0, meetings.startInstantMeeting(app, options));
        assertEquals("zoomus://127.0.0.1/start?confno=0&show_water_mark=1&participantid=01234567890123456789012345678901"
                + "&custom_meeting_id=Team+sync&no_invite=1&no_bottom_toolbar=1&keep_voip=1&no_unmute_dialog=1"
                + "&meeting_views_options=6&invite_options=0&zc=16", launchedUrl());
    }

    @Test
    public void statusFollowsTheEngine() {
        SdkConfUIBridge engine = SdkConfUIBridge.getInstance();
        // Statuses are read only after idle: the first check shows that everything up to the
        // failed password check added just the connecting status, and the second shows the full
        // ordered history after the further engine and PTUI events.
        engine.onConfStatusChanged(2);
        for (int event : new int[]{8, 62, 6}) {
            engine.onConfStatusChanged2(event, 0);
        }
        engine.onJoinConfConfirmPasswordValidateResult(false, true);
        idle();
        assertEquals("[MEETING_STATUS_CONNECTING/0/0]", statuses.toString());
        engine.onJoinConfConfirmPasswordValidateResult(true, true);
        engine.onConfStatusChanged2(5, 0);
        PTUI.getInstance().onConfFail(7, 3);
        PTUI.getInstance().onConfFail(29, 4);
        engine.onConfStatusChanged(23);
        PTUI.getInstance().onConfFail(1, 0);
        PTUI.getInstance().onConfFail(99, 5);
        idle();
        assertEquals("[MEETING_STATUS_CONNECTING/0/0, MEETING_STATUS_WAITINGFORHOST/0/0, MEETING_STATUS_INMEETING/0/0, "
                + "MEETING_STATUS_FAILED/15/3, MEETING_STATUS_RECONNECTING/0/0, MEETING_STATUS_FAILED/100/5]", statuses.toString());
        // Resets the engine before the second half joins a new meeting.
        meetings.notifyVideoConfInstanceDestroyed();

        joinMeeting("111222333");
        statuses.clear();
        // Silent mode is set on the conference context before the events, and the expected history
        // then includes the waiting room, a failure with internal code 12, then disconnecting and
        // idle.
        ConfMgr.getInstance().getConfContext().silentMode = true;
        engine.onConfStatusChanged(2);
        engine.onConfStatusChanged2(39, 0);
        PTUI.getInstance().onPTAppEvent(58, 12);
        idle();
        assertEquals("[MEETING_STATUS_CONNECTING/0/0, MEETING_STATUS_IN_WAITING_ROOM/0/0, MEETING_STATUS_FAILED/4/12, "
                + "MEETING_STATUS_DISCONNECTING/0/0, MEETING_STATUS_IDLE/0/0]", statuses.toString());
    }
}
