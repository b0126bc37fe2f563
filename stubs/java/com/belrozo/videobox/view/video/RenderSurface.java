package com.belrozo.videobox.view.video;

// Stand-in for the engine's GL surface contract.
public interface RenderSurface {
    void requestRender();
}
