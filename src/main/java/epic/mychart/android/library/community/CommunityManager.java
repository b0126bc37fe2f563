package epic.mychart.android.library.community;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * The linked-organizations data as the components see it: which features are waiting for it,
 * and refreshing it.
 */
public final class CommunityManager {
    private static final CommunityManager instance = new CommunityManager();
    /**
     * Guarded by this instance's lock; adding the same feature twice keeps one entry.
     */
    private final Set<String> checkingFeatures = new HashSet<>();

    private CommunityManager() {
    }

    public static CommunityManager getInstance() {
        return instance;
    }

    public synchronized void setFeatureIsCheckingStatus(String featureName) {
        checkingFeatures.add(featureName);
    }

    /**
     * Starts a refresh without a reason code.
     */
    public static void launchLoadingStatusRequest(Context context) {
        CommunityRefreshManager.startRefresh(context);
    }
}
