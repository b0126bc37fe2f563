package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import epic.mychart.android.library.springboard.CustomFeature;

import java.util.List;

/**
 * Prepares the organization's features for a screen and tells the screen when they are ready,
 * unless the screen is closing by then.
 */
public class FeatureLoader {
    public interface Callback {
        boolean isFinishing();

        void onComplete();
    }

    private final Callback callback;

    public FeatureLoader(Callback callback) {
        this.callback = callback;
    }

    /** The features were stored by the caller; the screen is told on the main thread. */
    public void load(final Context context, final List<CustomFeature> features) {
        // Always posted, even from the main thread, so onComplete runs after this call returns;
        // isFinishing is checked when the post runs, not now.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!callback.isFinishing()) {
                callback.onComplete();
            }
        });
    }
}
