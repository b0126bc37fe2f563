package epic.mychart.android.library.springboard;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * The features the organization adds to the app, as the server lists them.
 */
public final class SpringboardFeatures {
    public interface FeatureCallback {
        void onSuccess(ServiceResponse<CustomFeature> response);

        void onFailure(HttpResponse response);
    }

    private SpringboardFeatures() {
    }

    /**
     * The callback gets the parsed list on success, or the raw HTTP response on failure.
     */
    public static void loadCustomFeatures(final FeatureCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Each CustomFeature element in the reply becomes one item of the response.
                callback.onSuccess(XmlParserUtil.parseList(result, "CustomFeature", CustomFeature.class));
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onFailure(response);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.executeForString("customFeatures", 0);
    }
}
