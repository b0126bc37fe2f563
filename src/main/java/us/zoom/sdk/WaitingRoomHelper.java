package us.zoom.sdk;

import com.belrozo.videobox.confapp.CmmConfContext;
import com.belrozo.videobox.confapp.ConfMgr;

public class WaitingRoomHelper {
    /** True while the host holds this user in the waiting room (the conference's silent mode). */
    public static boolean isEnabled() {
        CmmConfContext confContext = ConfMgr.getInstance().getConfContext();
        // False when there is no conference context, so callers need no null check of their own.
        return confContext != null && confContext.inSilentMode();
    }
}
