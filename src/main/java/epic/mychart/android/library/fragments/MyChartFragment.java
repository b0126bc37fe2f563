/*
 * Base fragment that shows one reusable blocking progress dialog, turns failed server calls into
 * either a logout or an OK alert, and passes activity results on to subclasses only while a user
 * is signed in. An alert can end the host activity when it is dismissed, through finishFragment.
 * Every helper first checks that the fragment is still attached and does nothing when it is not.
 */
package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.BinaryUtil;

/**
 * The base of the library's fragments: a loading dialog, server failures and alerts, and
 * activity results that arrive only while the user is signed in.
 */
public abstract class MyChartFragment extends Fragment {
    /**
     * The single dialog shared by showLoadingDialog and hideLoadingDialog; null whenever none is
     * showing.
     */
    private ProgressDialog loadingDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks must pass; after a logout, or when BinaryUtil says not to handle it, the
        // result is dropped and subclasses never see it.
        if (BinaryUtil.isLoggedIn() && BinaryUtil.shouldHandleActivityResult()) {
            onPostLoginActivityResult(requestCode, resultCode, data);
        }
    }

    /** A result of a screen this fragment started, while the session is still open. */
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @SuppressWarnings("deprecation")
    protected void showLoadingDialog(String message) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Created once and then reused, so repeated calls only change the message; it cannot be
        // cancelled by the user, so only hideLoadingDialog removes it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    protected void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so that the next show builds a new dialog for the current context.
            loadingDialog = null;
        }
    }

    /** A failed server call: the session ends when it expired, otherwise an alert shows. */
    protected void onWebServiceTaskFailed(HttpResponse response, boolean finishOnDismiss) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // An HTTP 401 means the session is no longer valid, so the user is logged out instead of
        // being shown an alert; a null response gets the generic alert.
        if (response != null && response.getStatusCode() == 401) {
            BinaryUtil.logout(activity, true, false);
            return;
        }
        displayOkAlertForFragment(activity.getString(R.string.wp_generic_servererror), null, finishOnDismiss);
    }

    protected void finishFragment() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected void displayOkAlertForFragment(int message, int title, boolean finishOnDismiss) {
        Context context = getContext();
        if (context != null) {
            displayOkAlertForFragment(context.getString(message), context.getString(title), finishOnDismiss);
        }
    }

    protected void displayOkAlertForFragment(String message, String title, boolean finishOnDismiss) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setTitle(title)
                .setPositiveButton(android.R.string.ok, null);
        if (finishOnDismiss) {
            // Runs on any dismissal, not only a tap on OK, and finishes the host activity.
            builder.setOnDismissListener(dialog -> finishFragment());
        }
        builder.show();
    }
}
