/*
 * Starts the directory load on a CustomAsyncTask and turns its untyped result into Listener calls.
 * A ServiceResponse goes to onSuccess, and any other result or a task error goes to onFailure.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.TaskCallback;

/**
 * Loads the organization directory (phonebook): the configured phonebook, or the default
 * directory, cached for an hour.
 */
public final class PhonebookLoader {

    public interface Listener {
        void onSuccess(ServiceResponse<WebServer> response);

        void onFailure(HttpResponse response);
    }

    private PhonebookLoader() {
    }

    /** Refreshes the cached directory in the background. */
    public static void load() {
        new CustomAsyncTask<Object>(null).executeLoadPhonebook();
    }

    @SuppressWarnings("unchecked")
    public static void loadPhonebook(Context context, final Listener listener) {
        new CustomAsyncTask<Object>(new TaskCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                // A result of any other type, null included, is reported as a failure with a new
                // empty HttpResponse. The cast is unchecked, so the item type of the list is not
                // verified here.
                if (result instanceof ServiceResponse) {
                    listener.onSuccess((ServiceResponse<WebServer>) result);
                } else {
                    listener.onFailure(new HttpResponse());
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // The task's error response is passed on unchanged.
                listener.onFailure(response);
            }
        }).executeLoadPhonebook();
    }
}
