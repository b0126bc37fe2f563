/*
 * A ViewModel for the feed. The first getFeed call stores the user context, registers for
 * ACTION_FEED_INVALIDATED broadcasts and starts a load, and each of those broadcasts loads again.
 * Later getFeed calls return the same LiveData. The selected person is a separate LiveData set by
 * selectPerson, and onCleared removes the receiver.
 */
package com.brivitra.patientengagement.homepage.itemfeed.feedmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Loads the home page feeds of the user's persons from the portal, and again each time the feed
 * is said to be out of date; holds the person whose feed is shown.
 */
public class FeedLiveModel extends ViewModel {
    /**
     * Sending a local broadcast with this action makes every registered model load the feed again.
     */
    public static final String ACTION_FEED_INVALIDATED = "com.brivitra.patientengagement.homepage.FEED_INVALIDATED";

    static class FeedResponse {
        @SerializedName("Groups")
        List<FeedItemGroup> groups;
    }

    private final MutableLiveData<List<FeedItemGroup>> feed = new MutableLiveData<>();
    private final MutableLiveData<IPEPerson> selectedPerson = new MutableLiveData<>();
    private UserContext userContext;
    private LocalBroadcastManager broadcasts;
    /**
     * Runs load on each invalidation broadcast.
     */
    private final BroadcastReceiver invalidated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    public LiveData<List<FeedItemGroup>> getFeed(FragmentActivity activity, UserContext userContext) {
        // Guarded by userContext, so only the first call's user context and activity are used;
        // later calls just return the LiveData.
        if (this.userContext == null) {
            this.userContext = userContext;
            // Registers on the application context, so the registration does not keep the
            // activity.
            broadcasts = LocalBroadcastManager.getInstance(activity.getApplicationContext());
            broadcasts.registerReceiver(invalidated, new IntentFilter(ACTION_FEED_INVALIDATED));
            load();
        }
        return feed;
    }

    public void selectPerson(IPEPerson person, List<IPEPerson> persons) {
        // setValue has to run on the main thread.
        selectedPerson.setValue(person);
    }

    public LiveData<IPEPerson> getSelectedPerson() {
        return selectedPerson;
    }

    /** Without menus the feed still shows: it is handed out again as it is. */
    public void onMenusLoadFailed() {
        // Sets the same value again so that observers run once more and FeedView rebuilds its
        // list.
        feed.setValue(feed.getValue());
    }

    private void load() {
        // A null response sets the feed to null, which FeedView shows as no cards, only the
        // refresh row. An error sets the last value again, so observers still run.
        WebService.forContext(userContext, "_2019", "HomePage/GetFeed", FeedResponse.class)
                .setCompleteListener(response -> feed.setValue(response == null ? null : response.groups))
                .setErrorListener(error -> feed.setValue(feed.getValue()))
                .run();
    }

    @Override
    protected void onCleared() {
        // Null when getFeed was never called, in which case nothing was registered.
        if (broadcasts != null) {
            broadcasts.unregisterReceiver(invalidated);
        }
    }
}
