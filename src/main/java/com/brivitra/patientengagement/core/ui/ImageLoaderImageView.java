package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;

/**
 * An image view that shows an image loaded (in the background) by the {@link ImageLoader}.
 */
public class ImageLoaderImageView extends AppCompatImageView {

    /** Changes a loaded image before it is shown (e.g. tints it). */
    public interface IImageProcessor {
        Drawable processImage(BitmapDrawable image);
    }

    /**
     * The source last asked for. A load that finishes for any other source is dropped.
     */
    private ICacheableImageDataSource _source;

    public ImageLoaderImageView(Context context) {
        super(context);
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the image of the source; a null source clears the view. */
    public void setImage(ICacheableImageDataSource source) {
        setImage(source, null, null, null, null);
    }

    public void setImage(ICacheableImageDataSource source, Drawable placeholder, Drawable errorImage, IImageLoaderListener listener, IImageProcessor processor) {
        setImage(source, placeholder, errorImage, listener, processor, false);
    }

    /**
     * @param placeholder shown while the image loads
     * @param errorImage  shown when it cannot be loaded
     * @param listener    also told of the loaded image
     * @param processor   changes the image before it is shown
     * @param fadeIn      fades the image in once loaded
     */
    public void setImage(final ICacheableImageDataSource source, Drawable placeholder, final Drawable errorImage, final IImageLoaderListener listener, final IImageProcessor processor, final boolean fadeIn) {
        // This is recorded before loading starts so that a reply to an earlier request can be
        // recognised as stale.
        _source = source;
        // The placeholder replaces any earlier image at once. A null placeholder leaves the view
        // empty until the load ends.
        setImageDrawable(placeholder);
        if (source == null) {
            return;
        }
        ImageLoader.loadImage(getContext(), source, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable image, Object loadedSource) {
                // Compared by identity. If a later setImage call has changed the source, this
                // result is ignored and the listener is not told.
                if (_source != source) {
                    return;
                }
                // A null image means the load failed. The error image is shown and the processor
                // is skipped.
                Drawable shown = image == null ? errorImage : (processor == null ? image : processor.processImage(image));
                setImageDrawable(shown);
                // Alpha goes to 0 and is animated back to 1. Nothing fades when nothing is shown.
                if (fadeIn && shown != null) {
                    setAlpha(0f);
                    animate().alpha(1f).start();
                }
                if (listener != null) {
                    // The listener gets the unprocessed image, or null on failure.
                    listener.onImageLoaded(image, loadedSource);
                }
            }
        });
    }
}
