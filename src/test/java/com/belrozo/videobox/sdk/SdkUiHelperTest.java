/*
 * Checks the SDK's UI helpers and the customised-UI path that a stored preference switches on.
 * Each test first initializes the SDK and takes its meeting service, and afterwards leaves any
 * conference and drains the looper. With the customised UI, a join, a return to the meeting and a
 * URL-driven join all run on the engine without starting an SDK activity.
 */
package com.belrozo.videobox.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrozo.videobox.confapp.ConfMgr;
import com.belrozo.videobox.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/** The SDK's UI helpers, and the customised-UI path they switch. */
@RunWith(RobolectricTestRunner.class)
public class SdkUiHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MeetingService meetings;

    @Before
    public void setUp() {
        ZoomSDK.getInstance().initialize(app, "127.0.0.1");
        meetings = ZoomSDK.getInstance().getMeetingService();
    }

    @After
    public void tearDown() {
        ConfMgr.getInstance().leaveConference();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customizedUiForegroundAndUrlActions() {
        // Robolectric's application counts as foreground, and the customised UI stays off until
        // its preference is stored.
        assertTrue(SdkUiHelper.isAppInForeground());
        assertFalse(SdkUiHelper.isCustomizedUiEnabled());
        PreferenceUtil.saveBooleanValue("sdk_use_customized_meeting_ui", true);
        assertTrue(SdkUiHelper.isCustomizedUiEnabled());

        // With the customised UI, a join goes straight to the engine and no SDK screen opens.
        JoinMeetingParams params = new JoinMeetingParams();
        params.meetingNo = "246813579";
        // The join reports 0 and starts no activity; the meeting reaches in-meeting only after the
        // looper idles.
        assertEquals(0, meetings.joinMeetingWithParams(app, params, null));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
        // With the customised UI, returning to the meeting also starts nothing.
        meetings.returnToMeeting(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        meetings.leaveCurrentMeeting(false);
        shadowOf(Looper.getMainLooper()).idle();

        // An empty URL action still reports handled and leaves the service idle.
        assertTrue(SdkUiHelper.handleUrlAction(""));
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, meetings.getMeetingStatus());
        // A join link with confno and uname joins that meeting, and uname becomes the local user's
        // screen name.
        assertTrue(SdkUiHelper.handleUrlAction("zoomus://127.0.0.1/join?confno=246813579&uname=Ann"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann", ConfMgr.getInstance().getMyself().getScreenName());
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings.getMeetingStatus());
    }
}
