package com.brivitra.patientengagement.core.images;

/**
 * An image, by its URL; loaded images are cached by URL.
 */
public interface ICacheableImageDataSource {
    /**
     * This is the cache key: two sources with the same URL share one cached image.
     */
    String getImageURL();
}
