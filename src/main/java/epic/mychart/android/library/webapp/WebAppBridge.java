package epic.mychart.android.library.webapp;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.brivitra.patientengagement.core.mychartweb.IGooglePayListener;

/**
 * The JavaScript bridge ("Android") through which a portal page answers the web screen's
 * scripts: closing the window, a path to go to, and how many elements a query found.
 */
public class WebAppBridge {

    public interface NavigationCallback {
        void onClose();

        void onNavigate(String url);
    }

    public interface ElementCallback {
        void onFound();

        void onNotFound();
    }

    private final Activity activity;
    private NavigationCallback navigationCallback;
    private ElementCallback elementCallback;
    private IGooglePayListener googlePayListener;
    private boolean downloadsEnabled;

    public WebAppBridge(Activity activity) {
        this.activity = activity;
    }

    public void setNavigationCallback(NavigationCallback callback) {
        navigationCallback = callback;
    }

    /** The callback for the next findElement answer. */
    public void checkElement(ElementCallback callback) {
        elementCallback = callback;
    }

    public void setDownloadsEnabled(boolean enabled) {
        downloadsEnabled = enabled;
    }

    public void setGooglePayListener(IGooglePayListener listener) {
        googlePayListener = listener;
    }

    @JavascriptInterface
    public void closeWindow() {
        // JavaScript interface calls arrive off the main thread; callbacks are moved to the UI
        // thread. The null check runs there, so it sees any callback set after the call.
        activity.runOnUiThread(() -> {
            if (navigationCallback != null) {
                navigationCallback.onClose();
            }
        });
    }

    @JavascriptInterface
    public void getUriPath(final String path) {
        activity.runOnUiThread(() -> {
            if (navigationCallback != null) {
                navigationCallback.onNavigate(path);
            }
        });
    }

    @JavascriptInterface
    public void findElement(final int count) {
        activity.runOnUiThread(() -> {
            // Read once so the null check and the call use the same callback. It is not cleared
            // afterwards, so later answers also reach it.
            ElementCallback callback = elementCallback;
            if (callback != null) {
                // Zero or a negative count both mean not found.
                if (count > 0) {
                    callback.onFound();
                } else {
                    callback.onNotFound();
                }
            }
        });
    }

    @JavascriptInterface
    public boolean areDownloadsEnabled() {
        // Answered at once on the calling thread, with no hop to the UI thread.
        return downloadsEnabled;
    }

    /** The page asks which wallets the device has: this device has no Google Pay. */
    @JavascriptInterface
    public void checkGooglePay() {
        activity.runOnUiThread(() -> {
            if (googlePayListener != null) {
                // Always reports false.
                googlePayListener.onGooglePayCheckComplete(false);
            }
        });
    }
}
