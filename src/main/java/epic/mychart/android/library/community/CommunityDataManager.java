/*
 * Keeps one app-wide instance that turns a reason code into a refresh of linked-organization data
 * through CommunityRefreshManager.
 */
package epic.mychart.android.library.community;

import android.content.Context;

/**
 * Loads the data of a newly linked organization.
 */
public final class CommunityDataManager {
    private static CommunityDataManager instance;
    private final Context context;

    private CommunityDataManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Must run before getInstance, which returns null until then; later calls keep the first
     * instance.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new CommunityDataManager(context);
        }
    }

    public static CommunityDataManager getInstance() {
        return instance;
    }

    /** Starts a refresh for the reason code. */
    public void refresh(String code) {
        // The code is recorded first, so the status request sent by startRefresh carries it. While
        // a refresh is running, the earlier code stays.
        CommunityRefreshManager.getInstance().requestRefresh(code);
        CommunityRefreshManager.startRefresh(context);
    }
}
