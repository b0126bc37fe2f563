package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Hears of a loaded image, on the main thread.
 */
public interface IImageLoaderListener {
    /**
     * @param image  the image, or null when it could not be loaded
     * @param source the data source it was loaded for
     */
    void onImageLoaded(BitmapDrawable image, Object source);
}
