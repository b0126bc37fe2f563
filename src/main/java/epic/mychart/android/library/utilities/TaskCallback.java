package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.HttpResponse;

/**
 * Receives the outcome of a {@link CustomAsyncTask} on the main thread.
 */
public interface TaskCallback<T> {
    void onSuccess(T result);

    void onError(HttpResponse response);
}
