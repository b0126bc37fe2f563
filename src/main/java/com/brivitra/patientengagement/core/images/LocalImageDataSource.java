package com.brivitra.patientengagement.core.images;

import android.content.ContentResolver;
import android.content.Context;

import androidx.annotation.DrawableRes;

/**
 * An image from the app's own drawables, named by its android.resource URL.
 */
public class LocalImageDataSource implements ICacheableImageDataSource {
    private final String _url;

    public LocalImageDataSource(Context context, @DrawableRes int drawableId) {
        _url = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + drawableId;
    }

    @Override
    public String getImageURL() {
        return _url;
    }
}
