/*
 * A LiveModel whose loading status controls when menus load. A single request to HomePage/GetMenus
 * fills the menus and quick links LiveData and the titles and COVID-19 hide list, and replaces the
 * contents of HomePageComponentAPI's static menus. The first getMenus or getQuickLinkMenus call
 * loads; getQuickLinkMenus also registers for ACTION_RELOAD and can force a reload.
 * onMenuLoadSucceeded and onMenuLoadFailed run after the state is updated.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the home page menus of the user's persons from the portal, by person: the full menu, its
 * title, the quick links, and who hides the COVID-19 quick access. A subclass may hear when the
 * load succeeded or failed.
 */
public class MenusLiveModel extends LiveModel {
    /**
     * A local broadcast with this action reloads the menus unless a load is already running.
     */
    public static final String ACTION_RELOAD = "com.brivitra.patientengagement.homepage.MENUS_RELOAD";

    /**
     * Quick links are keyed by person identifier, as QuickLinksView looks them up;
     * PersonsHideCovidQuickAccess holds person ids.
     */
    static class MenusResponse {
        @SerializedName("Menus")
        Map<String, MenuGroup[]> menus;
        @SerializedName("QuickLinks")
        Map<String, MenuItem[]> quickLinks;
        @SerializedName("MenuTitles")
        Map<String, String> menuTitles;
        @SerializedName("PersonsHideCovidQuickAccess")
        List<String> personsHideCovidQuickAccess;
    }

    private final MutableLiveData<Map<String, MenuGroup[]>> menus = new MutableLiveData<>();
    private final MutableLiveData<Map<String, MenuItem[]>> quickLinks = new MutableLiveData<>();
    /**
     * Plain fields, not LiveData, so readers have to read them again after a load; both are empty
     * until a load succeeds.
     */
    private Map<String, String> menuTitles = new HashMap<>();
    private Collection<String> personsHideCovidQuickAccess = new ArrayList<>();
    private LocalBroadcastManager broadcasts;
    private UserContext userContext;
    private final BroadcastReceiver reload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped while loading, so repeated broadcasts do not stack requests.
            if (_loadingStatus != LoadingStatus.LOADING) {
                load(userContext);
            }
        }
    };

    /**
     * Empty hooks for subclasses; they run after the fields and LiveData of a load are set.
     */
    public void onMenuLoadSucceeded() {
    }

    public void onMenuLoadFailed() {
    }

    /** The menus by person; loaded the first time. */
    public LiveData<Map<String, MenuGroup[]>> getMenus(Context context, UserContext userContext) {
        // A null status means nothing was ever loaded; after a failure the status is FAILURE, so
        // this call does not try again.
        if (_loadingStatus == null) {
            load(userContext);
        }
        return menus;
    }

    public LiveData<Map<String, MenuItem[]>> getQuickLinkMenus(Context context, UserContext userContext) {
        return getQuickLinkMenus(context, userContext, false);
    }

    /** The quick links by person; loaded the first time, or again when forced or asked to by a broadcast. */
    public LiveData<Map<String, MenuItem[]>> getQuickLinkMenus(Context context, UserContext userContext, boolean force) {
        if (broadcasts == null) {
            // Only the first call's user context is kept, and the reload receiver uses it.
            this.userContext = userContext;
            broadcasts = LocalBroadcastManager.getInstance(context.getApplicationContext());
            broadcasts.registerReceiver(reload, new IntentFilter(ACTION_RELOAD));
        }
        // Loads when never loaded, or when forced while not loading: forced after SUCCESS or
        // FAILURE reloads, but forced during LOADING does not.
        if (_loadingStatus == null || (force && _loadingStatus != LoadingStatus.LOADING)) {
            load(userContext);
        }
        return quickLinks;
    }

    public LoadingStatus getLoadingStatus() {
        return _loadingStatus;
    }

    /** The ids of the persons who hide the COVID-19 quick access. */
    public Collection<String> getPersonsHideCovidQuickAccess() {
        return personsHideCovidQuickAccess;
    }

    public Map<String, String> getMenuTitles() {
        return menuTitles;
    }

    private void load(UserContext userContext) {
        // Set before the request, so calls made meanwhile see LOADING and do not start a second
        // one.
        _loadingStatus = LoadingStatus.LOADING;
        WebService.forContext(userContext, "_2019", "HomePage/GetMenus", MenusResponse.class)
                .setCompleteListener(response -> {
                    // A response without menus counts as a failure even if it has quick links.
                    if (response == null || response.menus == null) {
                        failed();
                        return;
                    }
                    _loadingStatus = LoadingStatus.SUCCESS;
                    // Clears and refills the shared static map, so its holders see the new menus
                    // without getting a new object.
                    HomePageComponentAPI.getStaticMenus().clear();
                    HomePageComponentAPI.getStaticMenus().putAll(response.menus);
                    // Missing titles or hide lists become empty collections, so the getters do not
                    // return null after a load.
                    menuTitles = response.menuTitles == null ? new HashMap<>() : response.menuTitles;
                    personsHideCovidQuickAccess = response.personsHideCovidQuickAccess == null ? new ArrayList<>() : response.personsHideCovidQuickAccess;
                    // The LiveData values are set after the plain fields, so observers already see
                    // the new titles and hide list.
                    menus.setValue(response.menus);
                    quickLinks.setValue(response.quickLinks == null ? new HashMap<>() : response.quickLinks);
                    onMenuLoadSucceeded();
                })
                .setErrorListener(error -> failed())
                .run();
    }

    @Override
    protected void onCleared() {
        if (broadcasts != null) {
            // Null when getQuickLinkMenus was never called, in which case nothing was registered.
            broadcasts.unregisterReceiver(reload);
        }
    }

    private void failed() {
        _loadingStatus = LoadingStatus.FAILURE;
        // Sets the previous quick links again, so observers run and keep showing the last good
        // links, or none.
        quickLinks.setValue(quickLinks.getValue());
        onMenuLoadFailed();
    }
}
