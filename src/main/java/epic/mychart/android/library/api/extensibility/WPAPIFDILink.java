/*
 * Fetches an external application's launch URL for a patient with one asynchronous string request
 * in the 2019 service namespace, then reads the Url element from the XML reply. Each callback path
 * ends in exactly one listener call: the URL, or a generic server error.
 */
package epic.mychart.android.library.api.extensibility;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * Launch links of the organization's external (FDI) applications.
 */
public final class WPAPIFDILink {

    private WPAPIFDILink() {
    }

    public interface IWPOnGetFDILink {
        void onSucceeded(String url);

        void onFailed(WPError error);
    }

    /**
     * Asks the portal for the launch URL of the FDI record for the patient.
     */
    public static void getUrlString(final Context context, IWPPatient patient, String fdiRecord, final IWPOnGetFDILink listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                String url = XmlParserUtil.getElementText(result, "Url");
                // A missing or empty Url element counts as a failure, so onSucceeded never
                // receives an empty string.
                if (StringHelper.isNullOrEmpty(url)) {
                    listener.onFailed(new WPError(context.getString(R.string.wp_generic_servererror)));
                } else {
                    listener.onSucceeded(url);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                listener.onFailed(new WPError(context.getString(R.string.wp_generic_servererror)));
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        // The path joins the record and the account ID; for example, record 42 and account ABC
        // give fdilink/42/ABC.
        task.executeForString("fdilink/" + fdiRecord + "/" + patient.getAccountId(), -1);
    }
}
