package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI.CommunityUpdateContext;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.CommunityRefreshManager;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's links to their records at other organizations: which are being refreshed, the
 * refresh banner's status, and the screens that manage them.
 */
public final class CommunityUtil {
    private static final String PREFERENCES = "epic.mychart.android.library.community.linkedorganizations";
    private static final String KEY_REFRESHING = "refreshing";

    private CommunityUtil() {
    }

    /** The preferences that keep, by linked organization id, how it was linked. */
    public static String getPreferencesName() {
        return PREFERENCES;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isCommunityUrl(String url) {
        // The match is case-insensitive and can be anywhere in the URL. A null URL is never a
        // community URL.
        return url != null && url.toLowerCase().contains("/community/");
    }

    public static boolean isAsyncLoadingSupported() {
        // Async loading depends on a 2019 feature the server reports as available.
        return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.H2GPP_ASYN_LOADING);
    }

    /** The linking context of a new link: the page it came from, the user and the organization. */
    public static String buildUpdateContext(String updateContextUrl, AuthenticateResponse user, String orgId) {
        return updateContextUrl + "|" + user.getIdentifier() + "|" + orgId;
    }

    /** Keeps a newly linked organization; it is refreshed until its data is in. */
    public static void saveLinkedOrganization(Context context, boolean refreshing, String fhirOrgId, String updateContext) {
        // The update context is stored with the org id itself as the key, in the same preferences
        // as the refreshing set.
        preferences(context).edit().putString(fhirOrgId, updateContext).apply();
        setOrgRefreshing(context, refreshing, fhirOrgId, updateContext);
    }

    public static List<String> getRefreshingOrgIds(Context context) {
        // This returns a fresh list, which is empty when no org has been saved as refreshing.
        return new ArrayList<>(preferences(context).getStringSet(KEY_REFRESHING, new HashSet<String>()));
    }

    public static void setOrgRefreshing(Context context, boolean refreshing, String orgId, String updateContext) {
        // The stored set is copied before it is changed. SharedPreferences requires that the set
        // returned by getStringSet is not modified, and storing that same instance back may not be
        // saved.
        Set<String> ids = new HashSet<>(preferences(context).getStringSet(KEY_REFRESHING, new HashSet<String>()));
        // Adding an id that is already there, or removing one that is absent, leaves the set as it
        // was.
        if (refreshing) {
            ids.add(orgId);
        } else {
            ids.remove(orgId);
        }
        preferences(context).edit().putStringSet(KEY_REFRESHING, ids).apply();
    }

    public static boolean isCommunityRefreshNeeded() {
        // This is false when the application context is not set yet; preferences are not read
        // then.
        return MyChartManager.applicationContext != null && !getRefreshingOrgIds(MyChartManager.applicationContext).isEmpty();
    }

    /** Tells the screens with a refresh banner of the refresh's status. */
    public static void setRefreshStatus(Context context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus status) {
        // The action and extra key must match the ones the banner screens register for. A local
        // broadcast stays within this app's process.
        Intent intent = new Intent("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
        intent.putExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The refresh's result, in a dialog over the screen in front. */
    public static void showUpdateResult(Context context, String updated, String failed) {
        // A non-empty failed list wins: the message then names only the failures.
        String message = StringHelper.isNullOrEmpty(failed) ? context.getString(R.string.wp_community_update_done, updated)
                : context.getString(R.string.wp_community_update_failed, failed);
        // The dialog needs a resumed activity; with none in front, the result is not shown.
        Activity activity = MyChartManager.getResumedActivity();
        if (activity != null) {
            AlertDialogHelper.showMessage(activity, message);
        }
    }

    public static void refreshLinkedAccounts(Context context) {
        CommunityRefreshManager.startRefresh(context);
    }

    /** Tells the screens that show linked data that the links changed. */
    public static void notifyLinkedAccountsChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE"));
    }

    /** The screen that links accounts and refreshes their data, for the feature asking. */
    public static Intent makeRefreshActivityIntent(Context context, CommunityUpdateContext updateContext) {
        return WebCommunityManageMyAccountsActivity.createLinkOrgIntent(context, updateContext);
    }

    public static Intent getCommunityUpdateIntent(Context context, CommunityUpdateContext updateContext) {
        // This is the same intent as makeRefreshActivityIntent.
        return makeRefreshActivityIntent(context, updateContext);
    }

    /** Shows the organization's logo in the view. */
    public static void loadOrganizationIcon(Activity activity, final OrganizationInfo organization, final ImageView view) {
        // The logo URL is handed over as a supplier, so it is read when the loader asks for it.
        ImageLoader.loadImage(activity, organization::getLogoUrl, (image, source) -> view.setImageDrawable(image));
    }
}
