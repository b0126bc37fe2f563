/*
 * Confirmation-dialog listener for unlinking a device: its positive button passes the fragment,
 * device and row view held by its UnlinkClickListener to GoogleFitLinksFragment.requestUnlink,
 * while cancel and dismiss do nothing.
 */
package epic.mychart.android.library.googlefit;

import android.content.DialogInterface;

import epic.mychart.android.library.dialogs.AlertDialogHelper;

/**
 * Unlink confirmation listener
 */
class UnlinkConfirmListener implements AlertDialogHelper.DialogActionListener {

    final UnlinkClickListener clickListener;

    UnlinkConfirmListener(UnlinkClickListener listener){
        super();
        clickListener = listener;
    }

    @Override
    public void onPositiveButtonClicked(DialogInterface dialog, int which) {
        GoogleFitLinksFragment.requestUnlink(clickListener.fragment, clickListener.device, clickListener.layout);
    }

    @Override
    public void onNegativeButtonClicked(DialogInterface dialog, int which) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
