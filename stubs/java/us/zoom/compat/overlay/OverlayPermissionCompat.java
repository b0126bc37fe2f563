package us.zoom.compat.overlay;

import android.app.Activity;

// Stand-in for the device-vendor overlay-permission layer: this device has no vendor permission
// page, so only Android's own overlay setting applies.
public class OverlayPermissionCompat {
    private static final OverlayPermissionCompat instance = new OverlayPermissionCompat();

    public static OverlayPermissionCompat getInstance() {
        return instance;
    }

    public boolean isAvailable() {
        return false;
    }

    public boolean hasPermission() {
        return false;
    }

    public void onPermissionPageOpening(Activity activity) {
    }

    public void onPermissionPageClosed(Activity activity) {
    }
}
