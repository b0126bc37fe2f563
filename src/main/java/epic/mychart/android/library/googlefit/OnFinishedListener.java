package epic.mychart.android.library.googlefit;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;

/**
 * Ends a sync started from the fitness links screen: the screen shows its links and the new sync
 * times again, and the result when the user asked for the sync.
 */
class OnFinishedListener {
    private final GoogleFitLinksFragment fragment;
    private final boolean showResult;
    private final View view;

    /**
     * view is the fragment's view when the sync began; if it is null, the screen is never updated.
     */
    OnFinishedListener(GoogleFitLinksFragment fragment, boolean showResult, View view) {
        this.fragment = fragment;
        this.showResult = showResult;
        this.view = view;
    }

    void onFinished(boolean succeeded) {
        // Cleared before the view check so a new sync can start even when the screen was closed or
        // rebuilt.
        fragment.syncing = false;
        // the screen may have been closed while syncing
        if (view == null || fragment.getView() != view) {
            return;
        }
        fragment.syncingView.setVisibility(View.GONE);
        fragment.linksRoot.setVisibility(View.VISIBLE);
        fragment.refreshSyncLabels();
        // The result dialog appears only when the user started the sync; background syncs finish
        // silently.
        if (showResult) {
            AlertDialogHelper.showMessage(view.getContext(), view.getContext().getString(succeeded ? R.string.wp_google_fit_sync_complete : R.string.wp_google_fit_sync_failed));
        }
    }
}
