package epic.mychart.android.library.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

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
        options.inSampleSize = previous == null ? 1 : 2;
        try {
            result.bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (result.bitmap != null && width > 0 && height > 0) {
                result.bitmap = Bitmap.createScaledBitmap(result.bitmap, width, height, true);
            }
        } catch (OutOfMemoryError e) {
            result.retry = previous == null;
        }
        return result;
    }
}
