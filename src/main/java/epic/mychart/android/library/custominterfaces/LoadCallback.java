package epic.mychart.android.library.custominterfaces;

/**
 * Told when a load that the caller waits for has finished, successfully or not.
 */
public interface LoadCallback {
    /**
     * Called on success and on failure alike; no result is passed.
     */
    void onFinished();
}
