package com.belrozo.videobox.ptapp.mm;

import com.belrozo.videobox.view.IMAddrBookItem;

import us.zoom.androidlib.utils.ZmStringUtils;

public class BuddyNameUtil {
    /** The buddy's screen name, or its jid when it has none. */
    public static String getBuddyDisplayName(ZoomBuddy buddy, IMAddrBookItem addrBookItem) {
        if (buddy == null) {
            return "";
        }
        String name = buddy.getScreenName();
        return ZmStringUtils.isEmptyOrSpace(name) ? buddy.getJid() : name;
    }
}
