/*
 * Requests push details for a push token on a CustomAsyncTask and hands the parsed PushDetails to
 * the single callback method. An error is reported as a null argument, so callers must check for
 * null.
 */
package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.TaskCallback;

/**
 * Asks the portal for this device's push registration.
 */
public final class PushDetailsService {

    public interface Callback {
        void onPushDetailsLoaded(PushDetails details);
    }

    private PushDetailsService() {
    }

    /** Only a device that has no registration id yet asks. */
    public static boolean canFetch(String registrationId) {
        // True for a null or empty id; for example, null or "" gives true and "abc" gives false.
        return StringHelper.isNullOrEmpty(registrationId);
    }

    public static void fetchPushDetails(String pushToken, final Callback callback) {
        new CustomAsyncTask<PushDetails>(new TaskCallback<PushDetails>() {
            @Override
            public void onSuccess(PushDetails result) {
                callback.onPushDetailsLoaded(result);
            }

            @Override
            public void onError(HttpResponse response) {
                callback.onPushDetailsLoaded(null);
            }
        }).executeForObject("pushDetails", new String[]{pushToken}, PushDetails.class, "string", -1);
    }
}
