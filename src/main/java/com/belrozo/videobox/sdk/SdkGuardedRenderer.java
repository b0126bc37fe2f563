/*
 * Renders video for SDK surfaces by passing each GL callback (create, size change, draw, context
 * destroy) to the VideoRenderer base only while the SDK conference app exists and is not cleaning
 * up, then calling a hook that does nothing here. stopAfterRun stops the renderer, marks a stop
 * pending, takes a shared GL run task count and asks for one more render. The next callback that
 * reaches the base clears the flag and releases the count. Width and height are recorded on every
 * size change, ready or not.
 */
package com.belrozo.videobox.sdk;

import android.opengl.GLSurfaceView;

import com.belrozo.videobox.confapp.ConfUI;
import com.belrozo.videobox.confapp.SdkConfUIBridge;
import com.belrozo.videobox.mainboard.Mainboard;
import com.belrozo.videobox.view.video.RenderSurface;
import com.belrozo.videobox.view.video.VideoRenderer;
import com.belrozo.videobox.view.video.ZPGLSurfaceView;
import com.belrozo.videobox.view.video.ZPGLTextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import us.zoom.androidlib.util.ZMLog;

public class SdkGuardedRenderer extends VideoRenderer {
	private static final String TAG = SdkGuardedRenderer.class.getSimpleName();
	private int width = 0;
	private int height = 0;
	private int groupIndex = 0;
	private RenderSurface surface;
	private boolean stopPending = false;

	private SdkGuardedRenderer(RenderSurface surface) {
		super(surface);
		this.surface = surface;
	}

	/**
	 * groupIndex is kept only for the log messages of the stop and reset steps.
	 */
	public SdkGuardedRenderer(final RenderSurface surface, int groupIndex) {
		super(surface, groupIndex);
		this.groupIndex = groupIndex;
		this.surface = surface;
	}

	@Override
	protected void onGLSurfaceChanged(final int width, final int height) {

	}

	@Override
	protected void onGLSurfaceCreated() {

	}

	@Override
	protected void onGLSurfaceDestoryed() {

	}

	@Override
	public void onDrawFrame(GL10 gl, VideoRenderer draw) {

	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/**
	 * No more render, will stop  video renderer after an opengl render job.
	 */
	public final void stopAfterRun() {
		// Returns when already stopped or when a stop is pending, so repeated calls take at most
		// one count before it is released.
		if (!isRunning() || stopPending) return;
		ZMLog.i(TAG, "need stop after run group index =" + groupIndex);
		stopRenderer();
		stopPending = true;
		// This count is held until resetStopAfterRun sees the next GL callback; every increment
		// here is paired with one decrement there. Both are set before the render request, so the
		// frame it produces always finds them.
		SdkConfUIBridge.incrementGLRunTaskCount();
		if (surface != null) {
			surface.requestRender();
		}
	}

	/*
	 * Clears a pending stop and releases the GL run task count taken by stopAfterRun.
	 */
	private void resetStopAfterRun() {
		// The flag allows one decrement per stopAfterRun; callbacks with no pending stop leave the
		// count untouched.
		if (!stopPending) return;
		SdkConfUIBridge.decrementGLRunTaskCount();
		stopPending = false;
		ZMLog.i(TAG, "reset stop after run group index =" + groupIndex);
	}

	@Override
	protected void onSurfaceNeedDestroy() {
	}

	@Override
	public void beforeGLContextDestroyed() {
		if (isConfAppReady()) {
			super.beforeGLContextDestroyed();
			resetStopAfterRun();
		}
		onGLSurfaceDestoryed();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// When the app is not ready, the base draw and the reset are both skipped, so a pending
		// stop and its count stay until a later callback finds the app ready.
		if (isConfAppReady()) {
			super.onDrawFrame(gl);
			resetStopAfterRun();
		}
		onDrawFrame(gl, this);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Stored before the readiness check so getWidth and getHeight report the surface size even
		// when the base is skipped.
		this.width = width;
		this.height = height;
		if (isConfAppReady()) {
			super.onSurfaceChanged(gl, width, height);
			resetStopAfterRun();
		}
		onGLSurfaceChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Both surface kinds draw only on demand, so frames come from requestRender calls such as
		// the one in stopAfterRun.
		if (surface instanceof ZPGLSurfaceView) {
			((ZPGLSurfaceView) surface).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		} else if (surface instanceof ZPGLTextureView) {
			((ZPGLTextureView) surface).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
		if (isConfAppReady()) {
			super.onSurfaceCreated(gl, config);
			resetStopAfterRun();
		}
		onGLSurfaceCreated();
	}

	/**
	 * Checked again on every callback: needs a Mainboard, its SDK conference app created, and
	 * ConfUI not in SDK cleanup.
	 */
	private static boolean isConfAppReady() {
		Mainboard mainboard = Mainboard.getMainboard();
		return (mainboard != null && mainboard.isSDKConfAppCreated() && !ConfUI.getInstance().isSDKCleanUpconfing());
	}
}
