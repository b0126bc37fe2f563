package com.belrozo.videobox.view.video;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Stand-in for the engine's native GL video renderer: it runs from its creation until stopped and
// counts the frames it would draw; there is no GL here.
public abstract class VideoRenderer implements GLSurfaceView.Renderer {
    private final RenderSurface surface;
    private final int groupIndex;
    private boolean running = true;
    private int drawnFrames;

    public VideoRenderer(RenderSurface surface) {
        this(surface, 0);
    }

    public VideoRenderer(RenderSurface surface, int groupIndex) {
        this.surface = surface;
        this.groupIndex = groupIndex;
    }

    protected abstract void onGLSurfaceChanged(int width, int height);

    protected abstract void onGLSurfaceCreated();

    protected abstract void onGLSurfaceDestoryed();

    protected abstract void onSurfaceNeedDestroy();

    public abstract void onDrawFrame(GL10 gl, VideoRenderer renderer);

    public abstract int getWidth();

    public abstract int getHeight();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawnFrames++;
    }

    public void beforeGLContextDestroyed() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void stopRenderer() {
        running = false;
    }

    public int getDrawnFrameCount() {
        return drawnFrames;
    }
}
