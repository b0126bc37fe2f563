/*
 * Hands images to listeners by URL. A cached bitmap is returned at once; otherwise the image is
 * fetched on a two-thread pool. A fetch reads either an android.resource URL, whose last path
 * segment is a drawable id, or a network URL. Each successful result goes into one shared LRU
 * cache keyed by URL and sized by bytes. canLoadImage is a separate check that also needs the
 * organization's PROVIDER_PHOTOS feature; loadImage does not call it.
 */
package com.brivitra.patientengagement.core.images;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL in the background (network or the app's own drawables) and keeps the
 * loaded ones in a memory cache.
 */
public class ImageLoader {
    /**
     * The limit is 8 * 1024 * 1024 = 8,388,608 bytes of bitmap data, not a count of entries.
     */
    private static final int CACHE_SIZE_BYTES = 8 * 1024 * 1024;
    /**
     * All callers share these two threads, so further loads wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(CACHE_SIZE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Weighs each entry in bytes, which makes the limit a byte budget: a 100x100 ARGB_8888
            // bitmap counts as 40,000.
            return value.getByteCount();
        }
    };

    private ImageLoader() {
    }

    /** Whether the source has an image and the patient's organization shows such photos. */
    public static boolean canLoadImage(ICacheableImageDataSource source, PatientContext patientContext) {
        // Each test guards the next one from null; a blank URL, a missing organization or the
        // feature being off gives false.
        return source != null && !StringUtils.isNullOrWhiteSpace(source.getImageURL())
                && patientContext != null && patientContext.getOrganization() != null
                && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PROVIDER_PHOTOS);
    }

    /** Loads the image; the listener gets it (or null) on the main thread. */
    public static void loadImage(final Context context, final ICacheableImageDataSource source, final IImageLoaderListener listener) {
        // The background task keeps only the application context, not the caller's, which may be
        // an activity.
        final Context appContext = context.getApplicationContext();
        final String url = source == null ? null : source.getImageURL();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A null source or a blank URL gets null straight away on the calling thread.
        if (StringUtils.isNullOrWhiteSpace(url)) {
            listener.onImageLoaded(null, source);
            return;
        }
        // A cache hit is also answered on the calling thread, before this method returns.
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            listener.onImageLoaded(new BitmapDrawable(appContext.getResources(), cached), source);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(appContext, url);
                if (bitmap != null) {
                    // Only successes are cached, so a failed URL is tried again on the next call.
                    CACHE.put(url, bitmap);
                }
                // The result, null included, is posted to the main looper, so a fetched image
                // always reaches the listener on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageLoaded(bitmap == null ? null : new BitmapDrawable(appContext.getResources(), bitmap), source);
                    }
                });
            }
        });
    }

    private static Bitmap load(Context context, String url) {
        Uri uri = Uri.parse(url);
        // LocalImageDataSource builds these URLs with the drawable id last, so pkg/42 gives id 42.
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            try {
                int drawableId = Integer.parseInt(uri.getLastPathSegment());
                return UiUtil.drawableToBitmapDrawable(context, drawableId).getBitmap();
            } catch (RuntimeException e) {
                return null;
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both the connect and the read time out after 30,000 ms, and the IOException path
            // then gives null.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Any status other than 200, such as 404, gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for data it cannot decode, and the caller then caches
                // nothing.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
