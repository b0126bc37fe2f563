package com.belrozo.videobox.utils.meeting;

public class MeetingViewUtils {
    /** Name labels are shown on normal-size video, not on small (thumbnail) video. */
    public static boolean isNameLabelVisible(boolean smallView) {
        return !smallView;
    }
}
