package com.belrozo.videobox.utils.meeting;

import com.belrozo.videobox.confapp.ConfMgr;

public class MeetingStateUtils {
    /** Only webinar attendees can be in a view-only meeting, so only they need the check. */
    public static boolean isViewOnlyCheckRequired() {
        return ConfMgr.getInstance().isWebinarAttendee();
    }
}
