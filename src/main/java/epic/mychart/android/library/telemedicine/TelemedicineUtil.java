package epic.mychart.android.library.telemedicine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * The video-visit web services: provider status, starting, joining and ending a visit.
 */
public final class TelemedicineUtil {
    /**
     * Every video call uses this namespace, and each task also gets the current patient's index.
     */
    private static final CustomAsyncTask.Namespace NAMESPACE = CustomAsyncTask.Namespace.MyChart_2019_Service;

    public interface ProviderStatusListener {
        void onProviderStatus(GetProviderStatusResponse response);

        void onFailure(HttpResponse response);
    }

    public interface InitVideoListener {
        void onInitialized(InitVideoResponse response);

        void onFailure(HttpResponse response);
    }

    public interface EndVideoListener {
        void onFailure(HttpResponse error);

        void onSuccess(String response);
    }

    private TelemedicineUtil() {
    }

    /** Video visits can be offered: the user may have them and the device can run them. */
    public static boolean isTelemedicineAvailable() {
        // Both must hold: the session has the VIDEOVISITS feature and the device supports video.
        return AppSession.isFeatureEnabled("VIDEOVISITS") && MyChartManager.isVideoSupported();
    }

    public static void getProviderStatus(Appointment appointment, final ProviderStatusListener listener) {
        CustomAsyncTask<GetProviderStatusResponse> task = new CustomAsyncTask<>(new TaskCallback<GetProviderStatusResponse>() {
            @Override
            public void onSuccess(GetProviderStatusResponse result) {
                listener.onProviderStatus(result);
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onFailure(response);
            }
        });
        task.setNamespace(NAMESPACE);
        // The index is set per task, so the request acts for the patient selected when it starts.
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        task.executeForObject("telemedicine/providerStatus", new String[]{appointment.getCsn()}, GetProviderStatusResponse.class, "GetProviderStatusResponse", 0);
    }

    /** Starts the visit's video session; the returned task can be cancelled. */
    public static CustomAsyncTask<String> initVideoVisit(Appointment appointment, final InitVideoListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The reply is parsed here so that one with no InitVideoResponse element is
                // reported as a failure rather than passed on as null.
                InitVideoResponse response = XmlParserUtil.parse(result, "InitVideoResponse", InitVideoResponse.class);
                if (response != null) {
                    listener.onInitialized(response);
                } else {
                    // The request itself succeeded, so this HttpResponse carries no server status.
                    listener.onFailure(new HttpResponse());
                }
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onFailure(response);
            }
        });
        task.setNamespace(NAMESPACE);
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        task.executeForString("telemedicine/init/" + appointment.getCsn(), 0);
        // The task is returned so the caller can cancel it before the session starts.
        return task;
    }

    /**
     * The listener gets the raw reply text on success or the HTTP error on failure.
     */
    public static void endVideoVisit(Appointment appointment, String sessionId, final EndVideoListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                listener.onSuccess(result);
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onFailure(response);
            }
        });
        task.setNamespace(NAMESPACE);
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        // The session id goes into the path as it is, so a null one becomes the text "null".
        task.executeForString("telemedicine/end/" + appointment.getCsn() + "/" + sessionId, 0);
    }

    /** A visit held by another video service: the portal gives its launch link, opened outside the app. */
    public static void joinVideoVisit(Appointment appointment, final Activity activity) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // A missing or empty Url opens nothing and shows no message.
                String url = XmlParserUtil.getElementText(result, "Url");
                if (!StringHelper.isNullOrEmpty(url)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // A toast is shown only for a request error, never for an empty link.
                ToastUtil.makeErrorText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        });
        task.setNamespace(NAMESPACE);
        task.setPatientIndex(AppSession.getCurrentPatientIndex());
        task.executeForString("fdilink/" + appointment.getFdiId() + "/" + appointment.getCsn(), 0);
    }
}
