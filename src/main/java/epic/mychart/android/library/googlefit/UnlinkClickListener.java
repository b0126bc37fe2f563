/*
 * Handles a tap on a linked device's unlink control by asking for confirmation in a dialog that
 * names the device. The confirm listener is built from this object, and it holds the fragment,
 * device and row layout it was created with.
 */
package epic.mychart.android.library.googlefit;

import android.view.View;
import android.widget.LinearLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;

/**
 * The unlink button of another linked device: asks before the device is unlinked.
 */
class UnlinkClickListener implements View.OnClickListener {
    final GoogleFitLinksFragment fragment;
    final LinkedDevice device;
    final LinearLayout layout;

    UnlinkClickListener(GoogleFitLinksFragment fragment, LinkedDevice device, LinearLayout layout) {
        this.fragment = fragment;
        this.device = device;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        // The device name fills the placeholder in the message string. The negative button reuses
        // the disconnect dialog's label.
        AlertDialogHelper.showConfirmation(view.getContext(), view.getContext().getString(R.string.wp_google_fit_unlink_title),
                view.getContext().getString(R.string.wp_google_fit_unlink_message, device.getName()),
                view.getContext().getString(R.string.wp_google_fit_unlink_positive_button),
                view.getContext().getString(R.string.wp_google_fit_disconnect_negative_button), new UnlinkConfirmListener(this));
    }
}
