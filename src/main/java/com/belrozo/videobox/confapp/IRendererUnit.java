package com.belrozo.videobox.confapp;

/**
 * A unit drawn in a GL view.
 */
public interface IRendererUnit {
    void onGLViewSizeChanged(int width, int height);
}
