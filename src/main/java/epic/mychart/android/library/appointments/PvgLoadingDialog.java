/*
 * Shows a spinner dialog that, on its first start, asks the visit-guide web service for the
 * current patient's guide, then closes itself and hands the parsed reply to the listener. A failed
 * request reaches the listener as a null response, so the listener gets one call either way. The
 * listener has to be set with setListener before the reply arrives, or the result is dropped.
 */
package epic.mychart.android.library.appointments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.TaskCallback;

/**
 * A progress dialog shown while the patient's visit guide is fetched; the guide goes to the
 * listener and the dialog closes.
 */
public class PvgLoadingDialog extends DialogFragment {
    /** The screens name the handler in one of two ways; the first hands on to the second. */
    public interface Listener {
        /**
         * The dialog calls this method, which by default forwards to showVisitGuide, so an
         * implementer may override either one; response is null when the request failed.
         */
        default void onVisitGuideLoaded(GetVisitGuideResponse response) {
            showVisitGuide(response);
        }

        default void showVisitGuide(GetVisitGuideResponse response) {
        }
    }

    private Listener listener;
    /**
     * Set on the first onStart. onStart runs again each time the fragment returns to the
     * foreground, and this flag keeps it to one request per dialog instance.
     */
    private boolean requested;

    public static PvgLoadingDialog newInstance() {
        return new PvgLoadingDialog();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setMessage(getString(R.string.wp_generic_loading_info_message));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (requested) {
            return;
        }
        requested = true;
        CustomAsyncTask<GetVisitGuideResponse> task = new CustomAsyncTask<>(new TaskCallback<GetVisitGuideResponse>() {
            @Override
            public void onSuccess(GetVisitGuideResponse result) {
                // Uses dismissAllowingStateLoss rather than dismiss because the reply can arrive
                // after the activity has saved its state, and dismiss would then throw.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onVisitGuideLoaded(result);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onVisitGuideLoaded(null);
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        task.executeForObject("appointments/visitguide", null, GetVisitGuideResponse.class, "GetVisitGuideResponse", 0);
    }
}
