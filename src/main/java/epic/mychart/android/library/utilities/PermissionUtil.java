/*
 * Runs a runtime permission request for a library screen. If everything is already granted it
 * answers at once. Otherwise it may show a rationale dialog first, then records the request in a
 * single static slot and asks the system. The screen must forward its result to
 * onRequestPermissionsResult, which clears the slot, checks the actual grant state and either
 * reports the outcome or shows an error dialog offering a retry or the app's settings. Only the
 * latest unanswered request gets the answer.
 */
package epic.mychart.android.library.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * Asks the user for runtime permissions on behalf of a library screen, with an optional
 * rationale before the request and an error after a denial.
 */
public final class PermissionUtil {
    /**
     * One code for every request; results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE = 0x5E1;

    /** When to show the error after a denial. */
    public enum DeniedPermissionBehaviorEnum {
        ALWAYS_SHOW_ERROR,
        SHOW_IF_NEVER_ASK_AGAIN
    }

    public interface PermissionCallback {
        void onDenied();

        void onCancelled();

        void onGranted();

        /** The user chose to try again from the error. */
        default void onRetry() {
        }

        /** Denied for good: the system no longer asks. */
        default void onDeniedNeverAskAgain() {
            onDenied();
        }
    }

    public interface PermissionResultListener {
        void onPermissionDenied();

        void onPermissionRequestCanceled();

        void onPermissionRequestCompleted();

        void onPermissionGranted();
    }

    private static final class Request {
        final String[] permissions;
        final DeniedPermissionBehaviorEnum behavior;
        final int errorTitle;
        final int errorMessage;
        final PermissionCallback callback;

        Request(String[] permissions, DeniedPermissionBehaviorEnum behavior, int errorTitle, int errorMessage, PermissionCallback callback) {
            this.permissions = permissions;
            this.behavior = behavior;
            this.errorTitle = errorTitle;
            this.errorMessage = errorMessage;
            this.callback = callback;
        }
    }

    /**
     * Set just before the system is asked and cleared when the answer arrives; a new request
     * before then replaces it.
     */
    private static Request pending;

    private PermissionUtil() {
    }

    /** The app's settings screen, where location can be allowed all the time (Android 11 and later). */
    public static Intent getBackgroundLocationSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasAll(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(final MyChartActivity activity, final String[] permissions, int rationaleTitle, int rationaleMessage,
                                          final DeniedPermissionBehaviorEnum behavior, final int errorTitle, final int errorMessage,
                                          final PermissionCallback callback) {
        if (hasAll(activity, permissions)) {
            callback.onGranted();
            return;
        }
        boolean explain = false;
        // The rationale is wanted if any one of the permissions asks for it.
        for (String permission : permissions) {
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        // A zero title means no rationale. The dialog has only OK, which goes on to the system
        // request; dismissing it reports a cancel.
        if (explain && rationaleTitle != 0) {
            new AlertDialog.Builder(activity).setTitle(rationaleTitle).setMessage(rationaleMessage)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> retryPermissionRequest(activity, permissions, behavior, errorTitle, errorMessage, callback))
                    .setOnCancelListener(dialog -> callback.onCancelled())
                    .show();
        } else {
            retryPermissionRequest(activity, permissions, behavior, errorTitle, errorMessage, callback);
        }
    }

    public static void requestPermissions(MyChartActivity activity, String[] permissions, DeniedPermissionBehaviorEnum behavior,
                                          int errorTitle, int errorMessage, final PermissionResultListener listener) {
        // Adapts the listener: each outcome calls its own listener method and then
        // onPermissionRequestCompleted. No rationale is shown.
        requestPermissions(activity, permissions, 0, 0, behavior, errorTitle, errorMessage, new PermissionCallback() {
            @Override
            public void onDenied() {
                listener.onPermissionDenied();
                listener.onPermissionRequestCompleted();
            }

            @Override
            public void onCancelled() {
                listener.onPermissionRequestCanceled();
                listener.onPermissionRequestCompleted();
            }

            @Override
            public void onGranted() {
                listener.onPermissionGranted();
                listener.onPermissionRequestCompleted();
            }

            @Override
            public void onRetry() {
                // Re-asks directly and passes this same adapter, so the next answer is reported
                // the same way.
                retryPermissionRequest(activity, permissions, behavior, errorTitle, errorMessage, this);
            }
        });
    }

    /** Asks the system again, without a rationale. */
    public static void retryPermissionRequest(MyChartActivity activity, String[] permissions, DeniedPermissionBehaviorEnum behavior,
                                              int errorTitle, int errorMessage, PermissionCallback callback) {
        // Must be stored before the system is asked, since the answer arrives later through
        // onRequestPermissionsResult.
        pending = new Request(permissions, behavior, errorTitle, errorMessage, callback);
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /** The system's answer, forwarded by the screen. */
    public static void onRequestPermissionsResult(final MyChartActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        final Request request = pending;
        if (requestCode != REQUEST_CODE || request == null) {
            return;
        }
        // Cleared before dispatch, so a repeated result for the same request does nothing.
        pending = null;
        // An empty result means the request was interrupted, which is reported as a cancel.
        if (grantResults.length == 0) {
            request.callback.onCancelled();
            return;
        }
        // Judges by the current grant state of every requested permission rather than by
        // grantResults.
        if (hasAll(activity, request.permissions)) {
            request.callback.onGranted();
            return;
        }
        boolean neverAskAgain = false;
        for (String permission : request.permissions) {
            // A permission still denied for which the system gives no rationale will not be asked
            // for again by the system, so the request counts as never-ask-again.
            neverAskAgain |= !hasPermission(activity, permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        // For example, with SHOW_IF_NEVER_ASK_AGAIN and an ordinary denial, no dialog appears and
        // onDenied is called.
        boolean showError = request.errorTitle != 0
                && (request.behavior == DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR || neverAskAgain);
        if (!showError) {
            if (neverAskAgain) {
                request.callback.onDeniedNeverAskAgain();
            } else {
                request.callback.onDenied();
            }
            return;
        }
        // Both the cancel button and dismissing the dialog report a denial.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(request.errorTitle).setMessage(request.errorMessage)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.callback.onDenied())
                .setOnCancelListener(dialog -> request.callback.onDenied());
        if (neverAskAgain) {
            // Retrying cannot prompt again, so the app's settings screen is opened instead. The
            // denial is reported at once, without waiting for a change there.
            builder.setPositiveButton(R.string.wp_permissions_settings, (dialog, which) -> {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null)));
                request.callback.onDenied();
            });
        } else {
            // The default onRetry does nothing, so a caller must override it for the retry button
            // to ask again.
            builder.setPositiveButton(R.string.wp_permissions_retry, (dialog, which) -> request.callback.onRetry());
        }
        builder.show();
    }
}
