package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import epic.mychart.android.library.R;

/**
 * Covers the screen with a spinner and a word while a video visit connects; tapping it asks
 * whether to stop.
 */
public class VideoConnectingView extends FrameLayout {
    public VideoConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the inflated views become children of this frame.
        LayoutInflater.from(context).inflate(R.layout.wp_apt_video_connecting, this, true);
    }
}
