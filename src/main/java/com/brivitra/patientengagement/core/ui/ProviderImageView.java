/*
 * Shows a provider picture in two steps. A grey initials bitmap appears at once. Then, only if
 * ImageLoader.canLoadImage allows it, the loaded photo is passed through the same initials helper
 * and replaces it. mCurrentProvider records the latest request, so a callback that arrives late
 * for an earlier provider is dropped.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A round photo of a care provider; their initial while (or if) the photo cannot be had.
 */
public class ProviderImageView extends AppCompatImageView {

    /**
     * Source of the most recent setProviderImage call; the load callback compares against it by
     * reference.
     */
    private ICacheableImageDataSource mCurrentProvider;

    public ProviderImageView(Context context) {
        super(context);
    }

    public ProviderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProviderImage(final ICacheableImageDataSource provider, final String name, PatientContext patientContext) {
        // A positive layout width is used as the side; missing params, a zero width or the
        // negative MATCH_PARENT and WRAP_CONTENT constants fall back to 64 dp.
        final int side = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : (int) UiUtil.convertDPtoPX(getContext(), 64);
        show(UiUtil.getImageWithInitials(getContext(), null, Color.GRAY, name, side));
        setContentDescription(name);
        // Set before the check and the request, so callbacks from any earlier call see a different
        // provider and are ignored.
        mCurrentProvider = provider;
        if (!ImageLoader.canLoadImage(provider, patientContext)) {
            return;
        }
        ImageLoader.loadImage(getContext(), provider, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable image, Object source) {
                // A null image from a failed load leaves the initials showing.
                if (image != null && provider == mCurrentProvider) {
                    show(UiUtil.getImageWithInitials(getContext(), image.getBitmap(), Color.GRAY, name, side));
                }
            }
        });
    }

    private void show(android.graphics.Bitmap bitmap) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        drawable.setCircular(true);
        setImageDrawable(drawable);
    }
}
