package com.belrozo.videobox.view.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

// Stand-in for the engine's GL texture view. Its GL thread is the main thread here and there is
// no GL context: the renderer's callbacks run with null GL objects.
public class ZPGLTextureView extends TextureView implements RenderSurface {
    private final Handler glThread = new Handler(Looper.getMainLooper());
    private VideoRenderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    public ZPGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(final VideoRenderer renderer) {
        this.renderer = renderer;
        glThread.post(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceCreated(null, null);
            }
        });
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Override
    public void requestRender() {
        if (renderer != null) {
            glThread.post(new Runnable() {
                @Override
                public void run() {
                    renderer.onDrawFrame(null);
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderer != null) {
            glThread.post(new Runnable() {
                @Override
                public void run() {
                    renderer.onSurfaceChanged(null, w, h);
                }
            });
        }
    }
}
