package com.belrozo.videobox.conference.helper;

import com.belrozo.videobox.confapp.ConfUI;

// Stand-in for the engine's render state: no new units while the conference is cleaned up.
public class ConfStateHelper {
    private static final ConfStateHelper instance = new ConfStateHelper();

    public static ConfStateHelper getInstance() {
        return instance;
    }

    public boolean isRenderBlocked() {
        return ConfUI.getInstance().isSDKCleanUpconfing();
    }
}
