package epic.mychart.android.library.api.authentication;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.prelogin.AuthenticationService;

/**
 * Starts the sign-in's own screens (terms, password change) for the app's fragment, as its child.
 * The sign-in reports their outcome itself; a screen's own result is handed on to the app's
 * fragment only when it carries a login result (a decline or a failure).
 */
public class WorkflowScreenFragment extends Fragment {
    /**
     * At most one such fragment lives under this tag in each parent's child fragment manager.
     */
    private static final String TAG = "epic.mychart.android.library.api.authentication.WorkflowScreenFragment";

    static void start(Fragment parent, Intent intent, int requestCode) {
        FragmentManager manager = parent.getChildFragmentManager();
        WorkflowScreenFragment screens = (WorkflowScreenFragment) manager.findFragmentByTag(TAG);
        if (screens == null) {
            screens = new WorkflowScreenFragment();
            // commitNow, so the fragment is attached before startActivityForResult is called on
            // it; a plain commit would still be pending.
            manager.beginTransaction().add(screens, TAG).commitNow();
        }
        screens.startActivityForResult(intent, requestCode);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment parent = getParentFragment();
        // Results carrying UserCanceled stop here; every other result is passed on with its
        // request code unchanged.
        if (parent != null && AuthenticationService.getLoginResultFromIntent(data) != AuthenticationService.LoginResult.UserCanceled) {
            parent.onActivityResult(requestCode, resultCode, data);
        }
    }
}
