package com.belrozo.videobox.sdk;

import com.belrozo.videobox.confapp.RendererUnitInfo;

// Stand-in for the native renderer unit of a screen share: it keeps whose share it shows and
// where, and draws nothing.
public class ShareUnit {
    private final long rendererInfo;
    private RendererUnitInfo unitInfo;
    private long userId;

    public ShareUnit(long rendererInfo, RendererUnitInfo unitInfo) {
        this.rendererInfo = rendererInfo;
        this.unitInfo = unitInfo;
    }

    public void onCreate() {
    }

    public void onDestroy() {
        userId = 0;
    }

    public void setUser(long userId) {
        this.userId = userId;
    }

    public long getUser() {
        return userId;
    }

    public long getRendererInfo() {
        return rendererInfo;
    }

    public void updateUnitInfo(RendererUnitInfo unitInfo, int width, int height) {
        this.unitInfo = unitInfo;
    }

    public void onGLViewSizeChanged(int width, int height) {
    }

    public void updateShareSize(int areaWidth, int areaHeight, int shareWidth, int shareHeight) {
    }
}
