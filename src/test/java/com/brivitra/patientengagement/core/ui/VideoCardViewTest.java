/*
 * Drives a VideoCardView with a video response that VideoResponseViewModel loads from the stub
 * server. It checks the title, the visible video container, and that tapping the container
 * navigates with the alert type and launches an embedded video fragment at the organization's
 * video URL. A second card set up afterwards with the same key is expected to hide the container,
 * so the card must remember that the video was opened.
 */
package com.brivitra.patientengagement.core.ui;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.TestHostActivity;
import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoCardViewTest {

    @Test
    public void howToVideoCardPlaysTheOrganizationsVideoAndIsCollapsedOnceSeen() throws Exception {
        TestSession session = new TestSession();
        TestHostActivity host = Robolectric.setupActivity(TestHostActivity.class);
        VideoCardView card = new VideoCardView(host);
        // Registering the activity as component host is what lets host.navigations and
        // host.launched record the click's effects for the assertions below.
        card.setComponentHost(host);
        host.setContentView(card);

        VideoResponse video = load(session, VideoCardView.VIDEO_VISIT_KEY);
        // The test requires a true return from setupContext for a response that loaded.
        assertTrue(card.setupContext(video));
        assertEquals("Getting ready for a video visit", ((TextView) card.findViewById(R.id.wp_video_title)).getText().toString());
        View videoContainer = card.findViewById(R.id.wp_video_container);
        assertEquals(View.VISIBLE, videoContainer.getVisibility());

        videoContainer.performClick();
        // Index 0 is the first navigation since the host was created, so nothing earlier in the
        // test may navigate.
        assertEquals(NavigationType.ALERT, host.navigations.get(0));
        assertEquals(StubServer.baseUrl() + "/MyChart/videos/video-visit.mp4", ((EmbeddedVideoFragment) host.launched.get(0)).getVideoUrl());

        VideoCardView nextTime = new VideoCardView(host);
        assertTrue(nextTime.setupContext(load(session, VideoCardView.VIDEO_VISIT_KEY)));
        assertEquals(View.GONE, nextTime.findViewById(R.id.wp_video_container).getVisibility());
    }

    /**
     * Turns the LiveData result into a plain return value. observeForever needs no lifecycle
     * owner, and the separate loaded flag lets a null response still end the wait, because
     * video[0] alone cannot tell a delivered null from nothing delivered yet.
     */
    private static VideoResponse load(TestSession session, String key) {
        final VideoResponse[] video = {null};
        final boolean[] loaded = {false};
        new VideoResponseViewModel().loadVideoLink(session.patientContext, key).observeForever(response -> {
            video[0] = response;
            loaded[0] = true;
        });
        TestSession.await(() -> loaded[0]);
        return video[0];
    }
}
