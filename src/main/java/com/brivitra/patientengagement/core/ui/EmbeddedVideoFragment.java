/*
 * A dialog fragment that plays one video: getInstance stores the URL in the fragment arguments,
 * and onCreateView reads it back, attaches playback controls and starts playing.
 */
package com.brivitra.patientengagement.core.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;

/**
 * Plays a video (from its URL) in a dialog.
 */
public class EmbeddedVideoFragment extends DialogFragment {
    private static final String KEY_URL = "EmbeddedVideoFragment.KEY_URL";

    public static EmbeddedVideoFragment getInstance(String url) {
        EmbeddedVideoFragment fragment = new EmbeddedVideoFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than in a field because Android restores fragment arguments
        // when it recreates a fragment.
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    String getVideoUrl() {
        // Throws IllegalStateException when the fragment has no arguments, as when it was built
        // without getInstance.
        return requireArguments().getString(KEY_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_core_embedded_video, container, false);
        VideoView videoView = view.findViewById(R.id.wp_core_embedded_video_view);
        MediaController controller = new MediaController(getContext());
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(getVideoUrl()));
        // Playback begins as soon as the view is built, with no user action.
        videoView.start();
        return view;
    }
}
