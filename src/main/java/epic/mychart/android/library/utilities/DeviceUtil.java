/*
 * Reports which of camera and microphone the device lacks for a video visit by asking the package
 * manager for system features, and hides the soft keyboard of a finishing activity; every method
 * is static and nothing is stored.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The device's hardware for video visits, and clean-up when a screen ends.
 */
public final class DeviceUtil {

    /** Which hardware a video visit lacks on this device. */
    public enum VideoMissingHardware {
        ALL_HARDWARE_PRESENT,
        MISSING_CAMERA,
        MISSING_MICROPHONE,
        MISSING_CAMERA_AND_MICROPHONE
    }

    private DeviceUtil() {
    }

    public static VideoMissingHardware getMissingVideoHardware(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        // FEATURE_CAMERA_ANY accepts a front, back or external camera.
        boolean camera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        boolean microphone = packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        // The result names what is missing, so a camera without a microphone yields
        // MISSING_MICROPHONE.
        if (camera && microphone) {
            return VideoMissingHardware.ALL_HARDWARE_PRESENT;
        } else if (camera) {
            return VideoMissingHardware.MISSING_MICROPHONE;
        } else if (microphone) {
            return VideoMissingHardware.MISSING_CAMERA;
        }
        return VideoMissingHardware.MISSING_CAMERA_AND_MICROPHONE;
    }

    /** A finishing screen leaves no keyboard open. */
    public static void onActivityFinishing(Activity activity) {
        android.view.inputmethod.InputMethodManager manager =
                (android.view.inputmethod.InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // A null service or window skips the call instead of throwing.
        if (manager != null && activity.getWindow() != null) {
            // Flag 0 hides the keyboard even if it was shown explicitly.
            manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
