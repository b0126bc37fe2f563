package com.belrozo.videobox.confapp;

// Stand-in for the engine's conference UI state: whether the conference is being cleaned up.
public class ConfUI {
    private static final ConfUI instance = new ConfUI();
    private boolean cleaningUp;

    public static ConfUI getInstance() {
        return instance;
    }

    public boolean isSDKCleanUpconfing() {
        return cleaningUp;
    }

    void setCleaningUp(boolean cleaningUp) {
        this.cleaningUp = cleaningUp;
    }
}
