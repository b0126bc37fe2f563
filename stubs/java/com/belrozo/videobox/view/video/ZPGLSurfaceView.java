package com.belrozo.videobox.view.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

// Stand-in for the engine's GL surface view: a plain GLSurfaceView.
public class ZPGLSurfaceView extends GLSurfaceView implements RenderSurface {
    public ZPGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
