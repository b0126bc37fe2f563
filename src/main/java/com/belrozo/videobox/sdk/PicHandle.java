package com.belrozo.videobox.sdk;

/**
 * A picture handed to the renderer: its handle and the size of its bitmap.
 */
public class PicHandle {
    public final long handle;
    public final int width;
    public final int height;

    public PicHandle(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
    }
}
