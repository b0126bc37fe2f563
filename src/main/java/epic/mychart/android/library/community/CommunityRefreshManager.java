package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.TaskCallback;

/**
 * Refreshes the data of the user's linked organizations on the server and reports each round
 * by the local broadcast COMMUNITY_DATA_UPDATING (the library's receiver polls again while some
 * are still loading).
 */
public final class CommunityRefreshManager {
    /**
     * Created once at class load; every caller shares the same refresh state and code.
     */
    private static final CommunityRefreshManager instance = new CommunityRefreshManager();

    /** -1 idle, 0 refreshing. */
    private int refreshState = -1;
    /**
     * The reason code sent with the next startRefresh call.
     */
    private String refreshStateCode = "-1";

    private CommunityRefreshManager() {
    }

    public static CommunityRefreshManager getInstance() {
        return instance;
    }

    public void setRefreshState(Context context, int state) {
        refreshState = state;
    }

    public void setRefreshStateCode(String code) {
        refreshStateCode = code;
    }

    /** Asks for a refresh for the reason code, unless one is running. */
    public void requestRefresh(String code) {
        // While a refresh is running (state 0) a new code is dropped, so the running request keeps
        // the code it was started with.
        if (refreshState != 0) {
            refreshStateCode = code;
        }
    }

    /** Asks the server for the refresh status and broadcasts it. */
    public static void startRefresh(final Context context) {
        // The callbacks hold the application context so that the pending task does not keep the
        // calling screen alive.
        final Context app = context.getApplicationContext();
        // Set before the request starts, so requestRefresh calls made while it runs leave the code
        // alone.
        instance.refreshState = 0;
        new CustomAsyncTask<CommunityUpdateResponse>(new TaskCallback<CommunityUpdateResponse>() {
            @Override
            public void onSuccess(CommunityUpdateResponse result) {
                broadcast(app, true, result);
            }

            @Override
            public void onError(HttpResponse response) {
                // On failure the response extra is null and the status flag is false; receivers
                // must check the flag before reading the response.
                broadcast(app, false, null);
            }
        }).executeForObject("communityRefreshStatus", new String[]{instance.refreshStateCode}, CommunityUpdateResponse.class,
                "CommunityUpdateResponse", -1);
    }

    private static void broadcast(Context context, boolean succeeded, CommunityUpdateResponse response) {
        Bundle bundle = new Bundle();
        // These keys and the action name must match what the receiver reads; a change on one side
        // alone breaks delivery.
        bundle.putBoolean("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_STATUS", succeeded);
        bundle.putSerializable("epic.mychart.android.library.utilities.ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE", response);
        Intent intent = new Intent("epic.mychart.android.library.utilities.COMMUNITY_DATA_UPDATING");
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_RESPONSE", bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
