/*
 * Decodes an image stream into a bitmap that fits a requested width and height. It first reads
 * only the source dimensions, then decodes with a power-of-two sample size, then scales the bitmap
 * exactly to fit. After an out-of-memory failure the caller may pass the returned result back as
 * previous, which doubles the sample size once and ends further retries.
 */
package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes downloaded images at the size they are shown.
 */
public final class ImageUtil {

    /** A decode's outcome; a decode that ran out of memory may be tried once more. */
    public static class ImageResult {
        private Bitmap bitmap;
        private boolean retry = true;

        public boolean isDecoded() {
            return bitmap != null;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean canRetry() {
            return retry;
        }
    }

    private ImageUtil() {
    }

    /**
     * Decodes the stream scaled down (by powers of two) to about the size; the result carries over
     * a previous try's retry state.
     */
    public static ImageResult decode(InputStream stream, int width, int height, ImageResult previous) {
        ImageResult result = previous == null ? new ImageResult() : previous;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            byte[] data = readAll(stream);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while a further halving still covers both targets; for a
            // 4000x3000 source and a 500x400 target it stops at 4 (decoding 1000x750), and the
            // scale below, min(0.5, 0.533), gives 500x375. A width or height of zero or less skips
            // both sampling and scaling.
            while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            // A retry decodes at half the resolution of the first attempt to use less memory.
            if (previous != null) {
                options.inSampleSize *= 2;
            }
            result.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (result.bitmap != null && width > 0 && height > 0) {
                float scale = Math.min((float) width / result.bitmap.getWidth(),
                        (float) height / result.bitmap.getHeight());
                result.bitmap = Bitmap.createScaledBitmap(result.bitmap,
                        Math.max(1, Math.round(result.bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(result.bitmap.getHeight() * scale)), true);
            }
        } catch (IOException e) {
            result.bitmap = null;
        } catch (OutOfMemoryError e) {
            // The first out-of-memory failure leaves the result retryable; one during a retry does
            // not.
            result.retry = previous == null;
        }
        return result;
    }

    /**
     * Reads the stream to its end in 8 KiB chunks but does not close it, so the caller keeps
     * ownership.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
