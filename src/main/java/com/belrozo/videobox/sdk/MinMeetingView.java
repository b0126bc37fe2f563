package com.belrozo.videobox.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.belrozo.videobox.view.video.ZPGLTextureView;

import us.zoom.sdk.MobileRTCVideoViewManager;

/**
 * The video view of the mini meeting window: one renderer slot of its own, drawn through the
 * guarded renderer.
 */
public class MinMeetingView extends ZPGLTextureView {
    private static int nextSlot = 1000;
    private final int slot;
    private final MobileRTCVideoViewManager videoViewMgr;

    public MinMeetingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slot = nextSlot++;
        videoViewMgr = new MobileRTCVideoViewManager(this, slot);
        setRenderer(new SdkGuardedRenderer(this, slot));
    }

    public MobileRTCVideoViewManager getVideoViewMgr() {
        return videoViewMgr;
    }

    /** Shows the slot again and redraws it. */
    public void onResume() {
        VideoRenderManager.getInstance().setSlotVisible(slot, true);
        requestRender();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        videoViewMgr.onViewSizeChanged(w, h);
    }
}
