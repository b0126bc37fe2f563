package epic.mychart.android.library.general;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.healthsummary.HealthSummaryType;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.pushnotifications.PushNotificationValidator;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardIntentFactory;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.idletimer.IdleTimer;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebLoginTokenRequester;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DeepLinkManager
{
    //region Deep Link Manager Properties
    @Nullable
    private static DeepLinkListener deepLinkListener = null;

    //endregion

    /**
     * Sets a listener for deep link events.
     *
     * @param listener The {@link DeepLinkListener} to set, or null to remove the listener
     */
    public static void setDeepLinkListener(@Nullable DeepLinkListener listener) {
        // The listener is static and process-wide. Setting a new one replaces the old one, and
        // null removes it.
        deepLinkListener = listener;
    }

    /**
     * Retrieves the current deep link listener.
     *
     * @return The current {@link DeepLinkListener}, or null if none is set
     */
    @Nullable
    public static DeepLinkListener getDeepLinkListener() {
        return deepLinkListener;
    }

    /**
     * Opens an MyChart ePic deep link.
     *
     * @param context The context to use
     * @param deepLinkString The deep link URL to launch
     */
    public static void openDeepLink(@NonNull Context context, @NonNull String deepLinkString) {
        // No person is switched and no org is attached. The link opens for whoever is active.
        openDeepLinkForPerson(context, (IPEPerson)null, deepLinkString, null);
    }

    /**
     * Checks if the given URL is covered by an ePic deep link.
     *
     * @param deepLinkString The URL to check
     * @return True if the URL can be opened by ePic, False otherwise
     */
    public static boolean isDeepLinkSupported(@NonNull String deepLinkString) {
        // A null feature type means unsupported. This also covers the case where no user is signed
        // in.
        return getFeatureTypeForUrl(deepLinkString) != null;
    }

    //region Push Notifications Deep Links Methods
    private static EpicMyChartDeepLinkStatus deepLinkStatus = EpicMyChartDeepLinkStatus.Unavailable;

    /**
     * This is called to resolve deep link features such as Test Results List.
     *
     * @return the feature type that matches the passed in push notification deep link feature
     */
    @Nullable
    static BaseFeatureType resolveFeatureType(@NonNull String pushNotificationDeeplinkFeature) {
        // get the static enum to avoid case-by-case lookups
        DeepLinkType deepLinkType =
                DeepLinkType.getEnum(pushNotificationDeeplinkFeature);

        // Paths that match no alias can still open through the generic jump. This needs both the
        // server feature and a web login token. Without them the link counts as unsupported and
        // null is returned.
        if(deepLinkType == DeepLinkType.UNSUPPORTED) {
            // Links that are not known ahead of time are handled by the Generic MO Jump if possible.
            // Check for this capability and feature-enablement here, before attempting to launch.
            // (Checking other feature availability is handled by the DeepLinkLaunchResult.)
            if (AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.GENERIC_MO_JUMP) && WebLoginTokenRequester.isAvailable()) {
                return BaseFeatureType.GENERIC_MO_JUMP;
            }
            return null;
        }

        return deepLinkType.getBaseFeature();
    }

    private static void processPushDeepLink(String notificationUrl) {
        resetDeepLinkStatus();
        String feature = extractDeepLinkPath(notificationUrl, "epicmychart://");
        if (feature == null) {
            return;
        }
        BaseFeatureType featureType = resolveFeatureType(feature);
        if (featureType == null) {
            return;
        }
        Uri uri = Uri.parse(notificationUrl);
        Set<String> uriParmNames = uri.getQueryParameterNames();
        Map<String, String> pushNotificationData = new HashMap<>();
        for (String key : uriParmNames) {
            String uriValue = uri.getQueryParameter(key);
            // Keys are lowercased so "OrgID" and "orgid" are treated alike. If keys differ only in
            // case, the last one iterated wins. getQueryParameter returns only the first value of
            // a repeated key.
            String caseInsensitiveKey = key.toLowerCase(); //data comparison should be case-insensitive.
            pushNotificationData.put(caseInsensitiveKey, uriValue);
        }

        //A minimum of orgid and wprid should be required in order to indicate a deep link is valid.
        if (pushNotificationData.containsKey("orgid") && pushNotificationData.containsKey("wprid")) {
            // "feature" and "url" are written after the query keys, so they overwrite any query
            // parameters that have those names.
            pushNotificationData.put("feature", feature);
            pushNotificationData.put("url", uri.toString());
            PushNotificationManager.getInstance().setParameters(pushNotificationData);
            PushNotificationManager.getInstance().setOrganizationId(pushNotificationData.get("orgid"));
            deepLinkStatus = EpicMyChartDeepLinkStatus.Available;
        }
    }

    /**
     * Gets the status of the ePIC deep link manager.
     *
     * @return EpicMyChartDeepLinkStatus Status of deep link manager
     * @see EpicMyChartDeepLinkStatus
     */
    public static EpicMyChartDeepLinkStatus getDeepLinkStatus() {
        // The flag alone is not enough. Cleared or missing org, wprid or feature in the manager
        // also make the link unavailable.
        if (StringHelper.isNullOrEmpty(PushNotificationManager.getInstance().getOrganizationId())) {
            return EpicMyChartDeepLinkStatus.Unavailable;
        }
        if (StringHelper.isNullOrEmpty(PushNotificationManager.getInstance().getWprId())) {
            return EpicMyChartDeepLinkStatus.Unavailable;
        }
        if (StringHelper.isNullOrEmpty(PushNotificationManager.getInstance().getFeature())) {
            return EpicMyChartDeepLinkStatus.Unavailable;
        }

        return deepLinkStatus;
    }

    /**
     * Retrieves any push deep link parameters currently held by the deep link manager
     *
     * @return A map of key/value parameter pairs available for the current push that was launched
     */
    @Nullable
    public static Map<String, String> getPushDeepLinkParameters() {
        return PushNotificationManager.getInstance().getParameters();
    }

    /**
     * Launches an ePIC deep link. You should only call this method once you know there is a deep link
     * available for the user.
     *
     * @param context The context being used.
     * @param ignoreCurrentPatientSelected Pass true if it is okay to switch patients while launching the deep link. Otherwise,
     *                                     pass false to only launch the deep link if the current user is the push notification target.
     */
    //endregion

    public static DeepLinkLaunchResult launchPushDeepLink(@NonNull Context context, boolean ignoreCurrentPatientSelected) {
        // This check also parses any newly pending push URL, so it has to run before the feature
        // is read below.
        if (!hasPendingPushDeepLink()) {
            return DeepLinkLaunchResult.LaunchFailedUnknown;
        }

        // The feature is read before the precondition check. That check switches patients, and a
        // reset on failure would clear the manager.
        String deepLinkFeature = PushNotificationManager.getInstance().getFeature();
        DeepLinkLaunchResult failureResult = checkPushDeepLinkPreconditions(context, ignoreCurrentPatientSelected);
        // Any non-null result ends the launch, including LaunchSuccess when a listener took the
        // link. The pending state is cleared in every such case.
        if (failureResult != null) {
            resetDeepLinkStatus();
            return failureResult;
        }

        BaseFeatureType featureType = resolveFeatureType(deepLinkFeature);
        Intent intent = createIntentForFeature(context, featureType);

        // The reset runs only after the intent is built, because createIntentForFeature reads the
        // dependency and parameters from the manager. Resetting first would give it empty values.
        resetDeepLinkStatus();
        PushNotificationManager.getInstance().markDeepLinkLaunched();

        return launchFeatureIntent(context, featureType, intent);
    }

    /**
     * Clear the current deep link status.
     */
    public static void resetDeepLinkStatus() {
        deepLinkStatus = EpicMyChartDeepLinkStatus.Unavailable;
        PushNotificationManager.getInstance().clear();
    }

    private static DeepLinkLaunchResult checkPushDeepLinkPreconditions(@NonNull Context context, boolean ignoreCurrentPatientSelected) {
        // A listener that returns true takes over the push link. None of the checks below run, and
        // no patient switch happens.
        if (deepLinkListener != null) {
            if (deepLinkListener.onDeepLinkInvoked(getPushDeepLinkParameters())) {
                return DeepLinkLaunchResult.LaunchSuccess;
            }
        }

        String deepLinkFeature = PushNotificationManager.getInstance().getFeature();

        if (StringHelper.isNullOrEmpty(deepLinkFeature)) {
            return DeepLinkLaunchResult.LaunchFailedBadUrl;
        }

        // The feature is checked before validity and wprid, so an empty feature reports a bad URL
        // without consulting the validator.
        if (!PushNotificationValidator.isDeepLinkValid()) {
            return DeepLinkLaunchResult.LaunchFailedBadUrl;
        }

        String wprid = PushNotificationManager.getInstance().getWprId();
        if (StringHelper.isNullOrEmpty(wprid)) {
            return DeepLinkLaunchResult.LaunchFailedBadUrl;
        }

        // The current-patient check runs only when the caller does not allow switching. It runs
        // before any switch so that it sees the patient who was active before.
        if (!ignoreCurrentPatientSelected) {
            if (!PushNotificationValidator.isForCurrentPatient()) {
                return DeepLinkLaunchResult.LaunchFailedPatientNotCurrent;
            }
        }

        // This has a side effect: when the account is found, the active person changes even though
        // the launch may still fail later.
        if (!switchToPatientAccount(context, wprid)) {
            return DeepLinkLaunchResult.LaunchFailedPatientNotFound;
        }

        // Null means every precondition passed.
        return null;
    }

    /**
     * Checks if a deep link courtesy of the push notification manager is still pending. Updates
     * the deep link status if applicable.
     *
     * @return True if a push deep link is pending, False otherwise
     */
    public static boolean hasPendingPushDeepLink() {
        // Reading a pending URL consumes it. It is cleared before parsing, so it is processed only
        // once even if parsing rejects it.
        String notificationUrl = PushNotificationManager.getInstance().getPendingUrl();
        if (!StringHelper.isNullOrEmpty(notificationUrl)) {
            PushNotificationManager.getInstance().clearPendingUrl();
            processPushDeepLink(notificationUrl);
        }

        return getDeepLinkStatus() == EpicMyChartDeepLinkStatus.Available;
    }

    //region Deep Link Launch Methods

    /**
     * Sets the current users specified to the person specified. If a patient has been provided,
     * the patient must exist and be accessible by the the current user.
     *
     * @param context The context being used
     * @param person The {@link IPEPerson} to activate
     * @return True if successful, False otherwise
     */
    public static boolean activatePerson(@NonNull Context context, @Nullable IPEPerson person) {
        // Attempt to switch to the appropriate account based on person type.
        if (person != null) {
            // A patient is selected by its WPRID. The result is false when no accessible account
            // has that id.
            if (person instanceof IPEPatient) {
                IPEPatient patient = (IPEPatient) person;
                boolean success = switchToPatientAccount(context, patient.getWPRID());
                return success;
            } else if (person instanceof IPEUser) {
                // A user (not a patient) is activated with person index -1.
                AppSession.switchToPerson(context, -1 /*personIdx*/);
                return true;
            }
        }

        // A null person, or a person of any other type, reports failure and changes nothing.
        return false;
    }

    /**
     * Opens a deep link for the designated user. We will attempt to switch to the user, then
     * launch the deep link.
     *
     * @param context The context being used
     * @param person The {@link IPEPerson} to activate
     * @param dependency The deep link URL to launch
     * @param orgId The organization ID the deep link is associated with, if any
     */
    public static void openDeepLinkForPerson(@NonNull Context context, @Nullable IPEPerson person,
                                             @NonNull String dependency, @Nullable String orgId) {
        // Switch accounts and launch deep link.
        activatePerson(context, person);
        // The activation result is ignored, so the link is launched even if the switch failed. It
        // then runs for whoever is active.
        DeepLinkLaunchResult launchResult = launchDeepLink(context, dependency, orgId);
        if (launchResult != DeepLinkLaunchResult.LaunchSuccess) {
            // Only unsupported, unknown, unable and no-security results have a message. Other
            // failures get an empty string, so no alert is shown.
            String failMessage = getLaunchFailureMessage(context, launchResult);
            if (!StringHelper.isNullOrEmpty(failMessage)) {
                AlertDialogHelper.showAlert(context,
                        context.getString(R.string.wp_generic_failure_title), failMessage);
            }
        }
    }

    /**
     * Launches an ePIC deep link.
     *
     * @param context The context being used.
     * @param epicMyChartDeepLink The deep link string to launch.
     * @param orgId The organization ID the deep link is associated with, if any
     * @return {@link DeepLinkLaunchResult} Result of the launch
     * @see DeepLinkLaunchResult
     */
    public static DeepLinkLaunchResult launchDeepLink(@NonNull Context context, @NonNull String epicMyChartDeepLink, @Nullable String orgId) {
        // The listener gets an unmodifiable map that holds only the "url" key. Returning true
        // counts as success, with nothing launched here.
        if (deepLinkListener != null) {
            Map<String, String> params = new HashMap<>();
            params.put("url", epicMyChartDeepLink);
            if (deepLinkListener.onDeepLinkInvoked(Collections.unmodifiableMap(params))) {
                return DeepLinkLaunchResult.LaunchSuccess;
            }
        }

        // An unrecognized or empty URL gives a null feature type and a null intent.
        // launchFeatureIntent reports that as LaunchFailedUnknown.
        BaseFeatureType featureType = getFeatureTypeForUrl(epicMyChartDeepLink);
        Intent intent = createDeepLinkIntent(context, featureType, epicMyChartDeepLink, orgId);
        return launchFeatureIntent(context, featureType, intent);
    }

    /**
     * Returns an epicmychart:// deep link URL for the provided path.
     *
     * @param path The deep link path
     * @param parameters A map of query parameters to be appended to the generated URL
     * @return An epicmychart:// deep link URL for the provided path
     */
    @NonNull
    public static String buildEpicMyChartUrl(@NonNull String path, @NonNull HashMap<String, String> parameters)
    {
        // HashMap iteration order is unspecified, so the query parameters can appear in any order
        // in the built URL.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            path = appendQueryParameter(path, entry.getKey().toString(), entry.getValue().toString());
        }

        return "epicmychart://" + path;
    }
    //endregion

    /**
     * Returns the {@link BaseFeatureType} for the deep link provided
     *
     * @param url The ePIC deep link URL to determine if supported
     * @return The {@link BaseFeatureType} for the provided URL, null if URL is not supported
     */
    //region Deep Link Verification Methods
    public static BaseFeatureType getFeatureTypeForUrl(@NonNull String url) {
        if (StringHelper.isNullOrEmpty(url)) {
            return null;
        }

        // With no signed-in user, every URL is treated as unsupported.
        if (AppSession.getCurrentUser() == null) {
            return null;
        }

        String path = extractDeepLinkPath(url, "epichttp://");
        if (path == null) {
            return null;
        }

        return resolveFeatureType(path);
    }

    /**
     * Returns a {@link Intent} for the {@link UserContext} with the provided deep link
     *
     * @param context The app context
     * @param featureType The {@link BaseFeatureType} to use when creating the intent
     * @param url The URL to use when creating the intent, may contain URL parameters
     * @param orgId The orgID that the deep link is associated with.
     * @return An {@link Intent} for the requested deep link
     */
    public static Intent createDeepLinkIntent(@NonNull Context context, BaseFeatureType featureType, @NonNull String url, @Nullable String orgId) {
        // A null feature type gives a null intent. Query parameters are applied only when the
        // factory returned an intent.
        if (featureType == null) {
            return null;
        }

        Intent intent = SpringboardIntentFactory.createIntent(context, featureType, url);

        if (intent != null) {
            applyQueryParameters(url, intent, featureType, orgId);
        }

        return intent;
    }

    //endregion

    //region Deep Link Parsing Methods

    /**
     * Returns the {@link Intent} for the provided URL
     *
     * @param url The URL of the deep link, may contain URL parameters
     * @param context The app context
     * @return An {@link Intent} for the requested deep link
     */
    @Nullable
    public static Intent getIntentForUrl(@NonNull String url, @NonNull Context context) {
        if (StringUtils.isNullOrWhiteSpace(url)) {
            return null;
        }

        DeepLinkListener deepLinkListener = getDeepLinkListener();
        if (deepLinkListener != null) {
            Map<String, String> params = new HashMap<>();
            params.put("url", url);
            if (deepLinkListener.onDeepLinkInvoked(Collections.unmodifiableMap(params))) {
                // A listener has intercepted this url, so it is not processed in the app.
                return null;
            }
        }

        url = normalizeDeepLinkScheme(url);
        // The access check receives the normalized URL and the current person. Any result other
        // than ACCESS_ALLOWED yields null, with no reason given to the caller.
        if (checkDeepLinkAccess(url, AppSession.getCurrentPerson()) == WPAccessResult.ACCESS_ALLOWED) {
            BaseFeatureType baseFeatureType = getFeatureTypeForUrl(url);
            Intent intent = createDeepLinkIntent(context, baseFeatureType, url, null);
            if (intent != null) {
                // modifyIntent runs here for the returned intent. launchFeatureIntent also calls
                // it before starting an activity, so intents started through that path are
                // modified twice.
                baseFeatureType.modifyIntent(intent, context);
            }

            return intent;
        }

        return null;
    }

    /**
     * Returns an {@link Intent} that will be used to launch a deep link page.
     *
     * @param context The current context for launching the feature chosen
     * @param url URL to be parsed to generate the {@link Intent}, should begin with epichttp://
     * @return The {@link Intent} to use when launching a deep link dependency
     */
    @Nullable
    public static Intent getIntentForDeepLink(@NonNull Context context, @NonNull String url) {
        // Only an empty string is rejected here. A blank one falls through and resolves to a null
        // feature, so no intent is made.
        if (url.isEmpty()) {
            return null;
        }

        DeepLinkListener deepLinkListener = getDeepLinkListener();
        if (deepLinkListener != null) {
            Map<String, String> params = new HashMap<>();
            params.put("url", url);

            if (deepLinkListener.onDeepLinkInvoked(Collections.unmodifiableMap(params))) {
                // A listener has intercepted this url, so it is not processed in the app.
                return null;
            }
        }

        // Determine Feature Type based on dependency.
        BaseFeatureType baseFeatureType = getFeatureTypeForUrl(url);

        // Generate Intent based on Feature Type.
        Intent intent = createDeepLinkIntent(context, baseFeatureType, url, null);
        if (intent != null) {
            // The intent is non-null only when the feature type was non-null, so calling it here
            // cannot hit a null type.
            baseFeatureType.modifyIntent(intent, context);
        }

        return intent;
    }

    /**
     * Converts a deep link URL with a scheme other than http:// or https:// to an epichttp:// URL,
     * which is the deep link format used internally in the codebase.
     *
     * @param deepLinkUrl The URL to normalize
     * @return A URL with any non-http scheme changed to epichttp://
     */
    @NonNull
    public static String normalizeDeepLinkScheme(@NonNull String deepLinkUrl) {
        // Web links keep their scheme. A string with no "://" is also returned untouched.
        if (!deepLinkUrl.startsWith("http://")
                && !deepLinkUrl.startsWith("https://")
                && deepLinkUrl.contains("://")) {
            deepLinkUrl = deepLinkUrl.substring(deepLinkUrl.indexOf("://") + 3);
            deepLinkUrl = "epichttp://" + deepLinkUrl;
        }

        return deepLinkUrl;
    }

    /**
     * Builds an ePIC HTTP deep link URL suitable for launching from within the app.
     *
     * @param deeplink The Springboard deep link dependency to build the URL for
     * @param parameters A map of parameters to be appended to the generated URL
     * @return An ePICHTTP deep link URL with the provided dependency and parameters
     */
    @NonNull
    public static String buildEpicHttpUrl(@NonNull String deeplink, @Nullable HashMap<String, String> parameters)
    {
        if (parameters == null) {
            return "epichttp://" + deeplink;
        }

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            deeplink = appendQueryParameter(deeplink, entry.getKey().toString(), entry.getValue().toString());
        }

        return "epichttp://" + deeplink;
    }

    @NonNull
    public static String appendQueryParameter(@NonNull String deeplink, @NonNull String name, @NonNull String value)
    {
        // A pair with an empty name or value is skipped entirely, not written as "name=".
        if (name.isEmpty() || value.isEmpty()) {
            return deeplink;
        }

        // Only the value is encoded. The name is inserted as given, so it must already be
        // URL-safe.
        String param = name + "=" + Uri.encode(value);
        StringBuilder retVal = new StringBuilder();
        // The first parameter starts the query with '?' and later ones use '&'. For example
        // "scheduling" gives "scheduling?workflow=ticket", then "...&tktId=7".
        if (!deeplink.contains("?")) {
            retVal.append(deeplink).append("?").append(param);
        } else {
            retVal.append(deeplink).append("&").append(param);
        }

        return retVal.toString();
    }

    /**
     * Checks whether the user can access the given deep link.
     *
     * @param deepLinkUrl The deep link URL to check access for.
     * @param person the person viewing the deep link
     * @return A WPAccessResult representing whether the user has access to this deep link, and
     * further detail if not.
     */
    public static WPAccessResult checkDeepLinkAccess(@NonNull String deepLinkUrl, @NonNull IWPPerson person)
    {
        // A blank URL and an unauthenticated session are checked before the URL is parsed. Only a
        // fully authenticated session gets past this point.
        if (StringUtils.isNullOrWhiteSpace(deepLinkUrl)) {
            return WPAccessResult.UNKNOWN_ERROR;
        } else if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // translate external links to a framework-recognized form
        deepLinkUrl = normalizeDeepLinkScheme(deepLinkUrl);

        BaseFeatureType ft = getFeatureTypeForUrl(deepLinkUrl);
        if (ft == null) {
            return WPAccessResult.UNKNOWN_ERROR;
        } else if (ft == BaseFeatureType.UNSUPPORTED) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        // GENERIC MO JUMP is a special case: it is only allowed if it matches
        // one of the Static URL Menu View Page Links of the person.
        if (ft == BaseFeatureType.GENERIC_MO_JUMP) {
            WPAccessResult homepageResult = WPAPIHomepage.accessResultForHomepage();
            if (homepageResult != WPAccessResult.ACCESS_ALLOWED) {
                return homepageResult;
            }

            // Menus must be loaded before the jump can be matched against them. This needs a
            // current organization.
            boolean areMenusLoaded = AppSession.getWebServer().areMenusLoaded();
            if (!areMenusLoaded) {
                return WPAccessResult.MENUS_NOT_LOADED;
            }

            // Check Static Menus against a list of menus.
            // We can access the static menu collection from the home page API.
            Map<String, MenuGroup[]> staticMenus = HomePageComponentAPI.getStaticMenus();

            if (staticMenus == null || staticMenus.size() == 0) {
                return WPAccessResult.MENUS_NOT_LOADED;
            }

            // The static menus are keyed by the person's account id. A person with no entry, or
            // with an empty group list, is refused.
            MenuGroup[] menuGroups = staticMenus.get(person.getAccountId());
            if (menuGroups == null || menuGroups.length == 0) {
                return WPAccessResult.UNKNOWN_ERROR;
            }

            for (MenuGroup group : menuGroups) {
                MenuItem[] items = group.getMenuItems();
                for(MenuItem item : items) {
                    // Each launch URI is URL-decoded and compared to the normalized link, ignoring
                    // case. Only an exact match of the whole string, query included, allows
                    // access.
                    if (Uri.decode(item.getLaunchUri())
                            .equalsIgnoreCase(deepLinkUrl)) {
                        return WPAccessResult.ACCESS_ALLOWED;
                    }
                }
            }

            return WPAccessResult.UNKNOWN_ERROR;
        }

        // The order of these checks decides which reason is reported. Server support comes first,
        // then security, then enablement.
        if (!ft.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!ft.isSecurityEnabled(person)) {
            return WPAccessResult.MISSING_SECURITY;
        }

        if (!ft.isFeatureEnabled(person)) {
            return WPAccessResult.UNKNOWN_ERROR;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Get the string path of the deep link url.  This filters out any query parameters present.
     * (The prefix is required to be at the start of the url for this to return a value.)
     *
     * @param url the url to parse, must start with the prefix and may or may not contain query parameters
     * @param prefix the scheme prefix the url must start with
     * @return the string version of the webview page, null if the path cannot be extracted
     */
    @Nullable
    public static String extractDeepLinkPath(@NonNull String url, @NonNull String prefix) {
        url = StringHelper.toLowerCase(url);
        // ensure the prefix is at the start
        int fromIndex = 0;
        // The URL was lowercased just above, so the prefix must be given in lowercase or it will
        // never match. indexOf must return exactly 0: a prefix found later in the string, or not
        // at all (-1), yields null rather than a path.
        int deepLinkIndex = url.indexOf(prefix);
        if (deepLinkIndex != fromIndex){
            return null;
        }

        int substringIndex = deepLinkIndex + prefix.length();
        String[] result = url.substring(substringIndex).split("\\?");
        String strippedPath = result[0].split("\\[")[0];
        // A URL that is only the prefix, or the prefix followed by blanks, has no usable path and
        // returns null.
        if (!StringUtils.isNullOrWhiteSpace(strippedPath)){
            return strippedPath;
        }
        else {
            return null;
        }
    }

    //endregion

    //region Deep Link Launch Failure Methods

    /**
     * Fetches a descriptive failure message associated with the provided {@link DeepLinkLaunchResult}
     *
     * @param context The context being used
     * @param launchResult The result of a deep link launch
     * @return A descriptive failure message of the type of failure provided
     */
    public static String getLaunchFailureMessage(@NonNull Context context, DeepLinkLaunchResult launchResult) {
        String failMessage;
        switch (launchResult) {
            case LaunchFailedUnsupported:
            case LaunchFailedUnknown:
            case LaunchFailedUnable:
                failMessage = context.getString(R.string.wp_deeplink_notsupported);
                break;
            case LaunchFailedNoSecurity:
                failMessage = context.getString(R.string.wp_deeplink_nosecurity);
                break;
            default:
                failMessage = "";
        }

        return failMessage;
    }

    /**
     * Switches accounts to the account matching the provided wherePatientRecordIDIdentity.
     *
     * @return True if the patient was found and they were switched to it, false otherwise
     */
    private static boolean switchToPatientAccount(@NonNull Context context, @NonNull String wprid) {
        int index = 0;
        // The position in the access list is what switchToPerson receives. The first account whose
        // id equals the wprid is used, and the comparison is case-sensitive.
        for (PatientAccess access : AppSession.getPatientAccessList()) {
            if (wprid.equals(access.getAccountId())) {
                AppSession.switchToPerson(context, index);
                return true;
            }

            index++;
        }

        // An empty access list, or no matching account, leaves the current person unchanged.
        return false;
    }

    /**
     * Returns an {@link Intent} for the specific feature type requested by the user.
     *
     * @param context The current context for launching the feature chosen
     * @param baseFeatureType The {@link BaseFeatureType} of the ePIC deep link being launched
     * @return The {@link Intent} to use when launching a deep link dependency
     */
    @Nullable
    private static Intent createIntentForFeature(@NonNull Context context, @Nullable BaseFeatureType baseFeatureType) {
        if (baseFeatureType == null) {
            return null;
        }

        String deepLinkDependency;
        String wpapiFeatureType;
        switch (baseFeatureType) {
            case TEST_RESULTS_DETAIL:
                deepLinkDependency = PushNotificationManager.getInstance().getDeepLinkDependency();
                // With no dependency id, the test results list opens instead of a detail page.
                if (StringHelper.isNullOrEmpty(deepLinkDependency)) {
                    return new Intent(context, BaseFeatureType.TEST_RESULTS_LIST.getActivityClass());
                }

                return TestResultDetailActivity.createIntent(context, AppSession.getCurrentPatient(), deepLinkDependency);
            case MESSAGE_DETAIL:
                deepLinkDependency = PushNotificationManager.getInstance().getDeepLinkDependency();
                if (StringHelper.isNullOrEmpty(deepLinkDependency)) {
                    return getIntentForDeepLink(context, buildEpicHttpUrl("messages", null));
                }

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("messageid", deepLinkDependency);
                // Messages opened from a push are always marked as not encrypted.
                parameters.put("isencrypted", Boolean.toString(false));
                wpapiFeatureType = "messagedetail";

                String epicHttpUrl = buildEpicHttpUrl(wpapiFeatureType, parameters);
                return getIntentForDeepLink(context, epicHttpUrl);
            case WEB_SCHEDULE_APPOINTMENT:
                deepLinkDependency = PushNotificationManager.getInstance().getDeepLinkDependency();
                // With no ticket id, the general scheduling page opens instead of a specific
                // ticket.
                if (StringHelper.isNullOrEmpty(deepLinkDependency)) {
                    return getIntentForDeepLink(context, buildEpicHttpUrl("scheduling", null));
                }

                HashMap<String, String> parametersWeb = new HashMap<>();
                parametersWeb.put("workflow", "ticket");
                parametersWeb.put("tktId", deepLinkDependency);
                wpapiFeatureType = "scheduling";

                String epicHttpUrlWeb = buildEpicHttpUrl(wpapiFeatureType, parametersWeb);
                return getIntentForDeepLink(context, epicHttpUrlWeb);
            case FUTURE_APPOINTMENT:
                deepLinkDependency = PushNotificationManager.getInstance().getDeepLinkDependency();
                // With no appointment id, the appointments list opens.
                if (StringHelper.isNullOrEmpty(deepLinkDependency)) {
                    return new Intent(context, BaseFeatureType.APPOINTMENTS_LIST.getActivityClass());
                } else {
                    return FutureAppointmentFragment.createIntent(context, deepLinkDependency, false, null, null, false);
                }
            case PAST_APPOINTMENT:
                deepLinkDependency = PushNotificationManager.getInstance().getDeepLinkDependency();
                if (StringHelper.isNullOrEmpty(deepLinkDependency)) {
                    return new Intent(context, BaseFeatureType.APPOINTMENTS_LIST.getActivityClass());
                }

                return AppointmentAfterVisitSummaryActivity.createIntent(context, deepLinkDependency);
            case HEALTH_SUMMARY: {
                // The health summary tab follows the raw push feature name. See
                // addPushTabParameter.
                Intent intent = new Intent(context, baseFeatureType.getActivityClass());
                return addPushTabParameter(intent);
            }
            case TODO:
                String ltkInst = PushNotificationManager.getInstance().getParameter("ltkinst");
                String ltkId = PushNotificationManager.getInstance().getParameter("ltkid");
                String overdue =PushNotificationManager.getInstance().getParameter("overdue");
                // Both spellings of the to-do changes feature select the changes view.
                Boolean isTodoChanges = StringUtils.isEqual(PushNotificationManager.getInstance().getFeature(), "todochanges") ||
                        StringUtils.isEqual(PushNotificationManager.getInstance().getFeature(), "todo/changes");

                IToDoComponentAPI comp = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                if (comp != null) {
                    // Branch order matters here. A changes push with neither id opens the changes
                    // list, a push with both ids opens that task, and otherwise an overdue flag
                    // opens the overdue list. Everything else falls through to the default to-do
                    // screen.
                    if (isTodoChanges && StringHelper.isNullOrEmpty(ltkId) && StringHelper.isNullOrEmpty(ltkInst)) {
                        return ComponentActivity.createIntent(context, comp.getToDoFragment(ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser(), AppSession.getCurrentPatient()), context, true));
                    }
                    else if (!StringHelper.isNullOrEmpty(ltkId) && !StringHelper.isNullOrEmpty(ltkInst)) {
                        return ComponentActivity.createIntent(context, comp.getToDoFragment(ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser(), AppSession.getCurrentPatient()), context, ltkId, ltkInst));
                    }
                    else if (!StringHelper.isNullOrEmpty(overdue)) {
                        return ComponentActivity.createIntent(context, comp.getToDoOverdueFragment(ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser(), AppSession.getCurrentPatient()), context));
                    }
                }
                return SpringboardIntentFactory.createDefaultIntent(context, baseFeatureType);
            case COMMUNITY_MANAGE:
                // The feature must equal "communitylinked" exactly, case included. Other community
                // features open the default screen.
                if (PushNotificationManager.getInstance().getFeature().equals("communitylinked")) {
                    return WebCommunityManageMyAccountsActivity.createLinkOrgIntent(context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
                }
                return SpringboardIntentFactory.createDefaultIntent(context, baseFeatureType);
            case MYCHART_NOW_HOME:
                IMyChartNowComponentAPI comp2 = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                if (comp2 != null) {
                    // The MyChart Now component builds its own URL from every push parameter. A
                    // blank result falls back to the home page logic below.
                    String deeplinkURL = comp2.getMyChartNowDeepLinkURL(PushNotificationManager.getInstance().getParameters());
                    if (!StringUtils.isNullOrWhiteSpace(deeplinkURL)) {
                        return ComponentActivity.createIntent(context, comp2.getMyChartNowFullscreenFragment(ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser(), AppSession.getCurrentPatient()),deeplinkURL,false));
                    }
                }
                IHomePageComponentAPI hpComp = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                UserContext userContext = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
                // The home page opens only when a user context exists and home page access is
                // allowed. Otherwise the app's main activity is used.
                if (userContext != null && hpComp != null && hpComp.hasAccessForHomePage(userContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    return SpringboardIntentFactory.createDefaultIntent(context, baseFeatureType);
                }else {
                    return MyChartManager.getMainActivityIntentInternal(context);
                }
            case ECHECKIN:
                deepLinkDependency = PushNotificationManager.getInstance().getDeepLinkDependency();
                if (StringHelper.isNullOrEmpty(deepLinkDependency)) {
                    // With no appointment id, the link opens the appointments page instead of
                    // eCheck-In.
                    return getIntentForDeepLink(context, "epichttp://appointments");
                } else {
                    return getIntentForDeepLink(context, WPAPIActivity.ECheckIn(deepLinkDependency, true));
                }
            default:
                return SpringboardIntentFactory.createDefaultIntent(context, baseFeatureType);
        }
    }

    private static Intent addPushTabParameter(Intent intent) {
        // The tab comes from the exact, case-sensitive feature name. Other health summary features
        // add no tab.
        if (PushNotificationManager.getInstance().getFeature().equals("immunizations")) {
            ArrayList<Parameter> parameters = new ArrayList<Parameter>() {{
                add(new Parameter("tab", "immunizations"));
            }};
            // This sets the query parameter list for the intent, replacing any list that was
            // already on it.
            intent.putParcelableArrayListExtra("queryparameters", parameters);
        } else if (PushNotificationManager.getInstance().getFeature().equals("healthissues")) {
            ArrayList<Parameter> parameters = new ArrayList<Parameter>() {{
                add(new Parameter("tab", "healthissues"));
            }};
            intent.putParcelableArrayListExtra("queryparameters", parameters);
        }
        return intent;
    }

    /**
     * Looks for query parameters in the provided URL and attaches them to the provided {@link Intent}.
     *
     * @param uri The URI generated to launch the requested deep link, may contain URL parameters
     * @param intent The {@link Intent} for the deep link to apply parameters to
     */
    //endregion

    private static void applyQueryParameters(@NonNull String uri, @NonNull Intent intent, @NonNull BaseFeatureType baseFeatureType, @Nullable String orgId) {
        Uri deepLinkUri = Uri.parse(uri);
        ArrayList<Parameter> extractedParameters = new ArrayList<>();

        if (deepLinkUri != null) {
            Set<String> uriParmNames = deepLinkUri.getQueryParameterNames();

            for (String key : uriParmNames){
                // A remoteOrgID in the URL replaces any orgId passed in by the caller. The key is
                // matched without regard to case.
                if ("remoteOrgID".equalsIgnoreCase(key)) {
                    orgId = deepLinkUri.getQueryParameter(key);
                } else if ("id".equalsIgnoreCase(key) && baseFeatureType.equals(BaseFeatureType.MESSAGE_DETAIL)) {  // Set h2g to appear in the local org.
                    extractedParameters.add(new Parameter("MyChartWebViewFragment.KEY_LAUNCH_H2G_FROM_LOCAL_ORG", "1"));
                    extractedParameters.add(new Parameter(key, deepLinkUri.getQueryParameter(key)));
                } else {
                    extractedParameters.add(new Parameter(key, deepLinkUri.getQueryParameter(key)));
                }
            }
        }

        // The tab is chosen by a substring search over the whole lowercased URI, query included,
        // and the first match wins. A URI that contains both "immunizations" and "allergies" opens
        // the immunizations tab.
        if (baseFeatureType == BaseFeatureType.HEALTH_SUMMARY) {
            if (StringHelper.toLowerCase(uri).contains("immunizations")) {
                extractedParameters.add(new Parameter("tab", HealthSummaryType.Immunizations.getURLQueryParameter()));
            } else if (StringHelper.toLowerCase(uri).contains("allergies")){
                extractedParameters.add(new Parameter("tab", HealthSummaryType.Allergies.getURLQueryParameter()));
            }else if (StringHelper.toLowerCase(uri).contains("healthissues")){
                extractedParameters.add(new Parameter("tab", HealthSummaryType.HealthIssues.getURLQueryParameter()));
            }
        }
        if (StringHelper.toLowerCase(uri).startsWith("epichttp://todo/changes")) {
            extractedParameters.add(new Parameter("tab", "changes"));
        }
        if (StringHelper.toLowerCase(uri).startsWith("epichttp://startvideovisit")) {
            intent = FutureAppointmentFragment.putStartVideoVisit(intent);
        }
        if (StringHelper.toLowerCase(uri).startsWith("epichttp://visitsummary/notes") || StringHelper.toLowerCase(uri).startsWith("epichttp://admissionsummary/notes")) {
            extractedParameters.add(new Parameter("submode", "notes"));
        }
        if (StringHelper.toLowerCase(uri).startsWith("epichttp://url") && StringHelper.toLowerCase(uri).contains("url=")) {
            // A raw url is provided.
            String deepLinkUrl = uri.substring(uri.indexOf("url=") + 4);

            // Clear any previous parameters to avoid double adding.
            extractedParameters = new ArrayList<>();
            extractedParameters.add(new Parameter("url", deepLinkUrl));
        }

        if (baseFeatureType == BaseFeatureType.GENERIC_MO_JUMP) {
            intent = ComponentActivity.addStringExtra(intent, "KEY_GENERIC_LINK", uri);
        }

        if (!StringUtils.isNullOrWhiteSpace(orgId)) {
            extractedParameters.add(new Parameter("h2g_org_id", orgId));
        }

        // This replaces any "queryparameters" extra already on the intent. The list is attached
        // even when it is empty.
        intent.putParcelableArrayListExtra("queryparameters", extractedParameters);
    }

    /**
     * Attempts to launch the provided {@link BaseFeatureType}
     *
     * @param context The context to use
     * @param baseFeatureType The {@link BaseFeatureType} to launch
     * @param intent The {@link Intent} generated for the ePIC deep link being launched
     * @return The result of the launch
     */
    private static DeepLinkLaunchResult launchFeatureIntent(@NonNull Context context, @Nullable BaseFeatureType baseFeatureType, @Nullable Intent intent) {
        if (baseFeatureType == null) {
            return DeepLinkLaunchResult.LaunchFailedUnknown;
        } else if (baseFeatureType == BaseFeatureType.UNSUPPORTED) {
            return DeepLinkLaunchResult.LaunchFailedUnsupported;
        } else if (baseFeatureType == BaseFeatureType.LOGOUT) {
            // The logout flow reads its parameters from the intent, so an intent is needed here
            // even though the generic checks below are skipped.
            ArrayList<Parameter> parameters = intent == null ? null : intent.getParcelableArrayListExtra("queryparameters");
            for (Parameter parameter : parameters == null ? new ArrayList<Parameter>() : parameters) {
                if ("contactverification".equals(parameter.getName())) {
                    // For contact verification, logout is scheduled after 10000 ms (10 s). This
                    // way it still happens if the alert is never answered.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BinaryUtil.logout(context, false, false);
                        }
                    }, 10000L);

                    AlertDialogHelper.showAlertWithListener(context, "", context.getResources().getString(R.string.wp_alert_max_two_factor_attempts_message), null, new AlertDialogHelper.AlertDialogListener() {
                        @Override
                        public void onButtonClicked(DialogInterface dialog, int which) {
                            // Either closing path logs out at once and cancels the pending 10 s
                            // logout.
                            BinaryUtil.logout(context, false, false);
                            handler.removeCallbacksAndMessages(null);
                        }

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            BinaryUtil.logout(context, false, false);
                            handler.removeCallbacksAndMessages(null);
                        }
                    });
                    return DeepLinkLaunchResult.LaunchSuccess;
                }
            }
            // Without the contact verification parameter, logout happens at once with no alert.
            BinaryUtil.logout(context, false, false);
            return DeepLinkLaunchResult.LaunchSuccess;
        } else if (baseFeatureType == BaseFeatureType.EXTERNAL_PAYMENT_WINDOW) {
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters == null) {
                return DeepLinkLaunchResult.LaunchFailedUnknown;
            }
            for (Parameter parameter : parameters) {
                // Only an "eppurl" parameter with a non-blank value containing "http" (in any
                // case) is opened. Other parameters are ignored, and the first one that qualifies
                // is used.
                if (parameter != null && "eppurl".equalsIgnoreCase(parameter.getName()) &&
                        !StringUtils.isNullOrWhiteSpace(parameter.getValue()) && parameter.getValue().toLowerCase().contains("http")) {
                    CustomTabsIntent.Builder tabBuilder = new CustomTabsIntent.Builder();
                    IPETheme theme = ContextProvider.getThemeForCurrentOrganization();

                    if (theme != null) {
                        CustomTabColorSchemeParams colorParams =
                                new CustomTabColorSchemeParams.Builder()
                                        .setNavigationBarColor(
                                                theme.getBrandedColor(
                                                        context,
                                                        IPETheme.BrandedColor.BAR_TINT_COLOR))
                                        .build();
                        tabBuilder.setDefaultColorSchemeParams(colorParams);
                    }

                    tabBuilder.setShowTitle(false);
                    tabBuilder.setInstantAppsEnabled(false);
                    tabBuilder.setUrlBarHidingEnabled(true);
                    CustomTabsIntent tabsIntent = tabBuilder.build();
                    // The custom tab is marked as open and the idle timer is paused before
                    // launching. This way time spent in the browser does not time out the session.
                    DeviceUtil.setCustomtabsOpened(true);
                    IdleTimer.pause();
                    Uri uri = Uri.parse(parameter.getValue());
                    // setFlags replaces every flag the builder set. CLEAR_TOP is then added on top
                    // of NO_HISTORY.
                    tabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    tabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    //Disable star button
                    tabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true);
                    //Disable download icon
                    tabsIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true);
                    tabsIntent.launchUrl(context, uri);
                    return DeepLinkLaunchResult.LaunchSuccess;
                }
            }

            // A null list or no usable eppurl reports an unknown failure.
            return DeepLinkLaunchResult.LaunchFailedUnknown;
        } else if (!baseFeatureType.isSecurityEnabled()) {
            return DeepLinkLaunchResult.LaunchFailedNoSecurity;
        } else if (!baseFeatureType.isServerSupported()) {
            return DeepLinkLaunchResult.LaunchFailedUnsupported;
        } else if (!baseFeatureType.isFeatureEnabled()) {
            return DeepLinkLaunchResult.LaunchFailedUnable;
        }

        // The feature passed every check, but building the intent may still have failed. That is
        // reported as unknown.
        if (intent == null) {
            return DeepLinkLaunchResult.LaunchFailedUnknown;
        }

        // The feature type may adjust the intent right before it starts. This happens after all
        // checks.
        baseFeatureType.modifyIntent(intent, context);
        context.startActivity(intent);

        return DeepLinkLaunchResult.LaunchSuccess;
    }

    //region Enums
    public enum DeepLinkLaunchResult {
        /**
         * Outcome of a launch. Only LaunchSuccess means the link was handled, whether it was
         * opened here or taken by a listener.
         */
        LaunchSuccess,
        LaunchFailedUnknown,
        LaunchFailedUnsupported,
        LaunchFailedNoSecurity,
        LaunchFailedBadUrl,
        LaunchFailedPatientNotCurrent,
        LaunchFailedPatientNotFound,
        LaunchFailedUnable
    }
    /**
     * Whether a parsed push deep link is waiting to be launched.
     */
    public enum EpicMyChartDeepLinkStatus {
        Unavailable,
        Available
    }

    //endregion

    //Handle mapping push notification feature type to internal feature type.
    public enum DeepLinkType {
        LAB("labs", "clinical/testresults") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.TEST_RESULTS_LIST;
            }
        },
        APPOINTMENTS("appointments", "visits") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.APPOINTMENTS_LIST;
            }
        },
        SCHEDULING("apptmake", "apptsched", "scheduling") {
            @Override
            public BaseFeatureType getBaseFeature() {
                // The choice between native and web scheduling is made each time the type is
                // resolved. It follows the feature state at that moment, not any cached result.
                if(BaseFeatureType.SCHEDULE_APPOINTMENT.isFeatureEnabled()) {
                    return BaseFeatureType.SCHEDULE_APPOINTMENT;
                } else {
                    return BaseFeatureType.WEB_SCHEDULE_APPOINTMENT;
                }
            }
        },
        MEDICATIONS("medslist", "clinical/medications") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.MEDICATIONS_LIST;
            }
        },
        HEALTHMAINT("healthmaint") {
            @Override
            public BaseFeatureType getBaseFeature() {
                // This reads the current organization, so it needs a session with an organization
                // when it is resolved.
                if(AppSession.getWebServer().isFeatureAvailable(SupportedFeature.LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT)) {
                    return BaseFeatureType.PREVENTIVE_CARE;
                }
                return TODO.getBaseFeature();
            }
        },
        TODO("todo", "todochanges", "todo/changes") {
            @Override
            public BaseFeatureType getBaseFeature() {
                // Orgs without the 2017 to-do feature fall back to the older health reminders
                // list.
                if (AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.TODO)) {
                    return BaseFeatureType.TODO;
                } else {
                    return BaseFeatureType.HEALTH_REMINDERS_LIST;
                }
            }
        },
        TODO_CHANGE_DETAILS("app/todo/change") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.TODO_CHANGE_DETAIL;
            }
        },
        TODO_LINK_TASK("linktask") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.TODO_LINK_TASK;
            }
        },
        PREVENTIVE_CARE("healthadvisories") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.PREVENTIVE_CARE;
            }
        },
        HEALTH_SUMMARY("snapshot", "immunizations", "healthsummary", "healthissues", "clinical/healthissues",
                        "clinical/allergies", "clinical/immunizations") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.HEALTH_SUMMARY;
            }
        },
        QUESTIONNAIRES("questionnairelist", "questionnaires") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.QUESTIONNAIRES;
            }
        },
        ASK_QUESTIONNAIRE("questionnaire/mychartquestionnaire/askquestionnaire",
                "questionnaire/mychartquestionnaire/askfromseries") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.ASK_QUESTIONNAIRE;
            }
        },
        LEGACY_GENERAL_QUESTIONNAIRE("questionnaire") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.LEGACY_GENERAL_QUESTIONNAIRE;
            }
        },
        HISTORY_QUESTIONNAIRE("histques") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.HISTORY_QUESTIONNAIRE;
            }
        },
        SCREENING("screeningdetails") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.SCREENING;
            }
        },
        TRACK_MY_HEALTH("pefltlst", "trackmyhealth") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.TRACK_MY_HEALTH;
            }
        },
        ADD_FLOWSHEET_READINGS("pefltdtl", "addflowsheetreadings") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.ADD_FLOWSHEET_READINGS;
            }
        },
        INSURANCE_LEGACY("htmlinsuranceidcard") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.INSURANCE_LEGACY;
            }
        },
        ONMYWAY("onmyway", "scheduling/onmyway/postlogin") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.ONMYWAY;
            }
        },
        LETTERS("letters") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.LETTERS;
            }
        },
        BILLING("accountsummary", "billing/summary") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.BILLING_ACCOUNTS_LIST;
            }
        },
        BILLING_PAYMENT("billing/payment/makepayment") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.BILLING_PAYMENTS;
            }
        },
        BILLING_AUTO_PAY_SIGNUP("billing/autopay/signup") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.BILLING_AUTO_PAY_SIGNUP;
            }
        },
        BILLING_DETAILS("billing/details") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.BILLING_DETAILS;
            }
        },
        PREMIUM_BILLING("premiumbilling", "insurance/premiumbilling", "insurance/premiumpayment/paymentlanding",
                "insurance/premiumautopay/start") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.PREMIUM_BILLING;
            }
        },
        ONDEMANDTELEHEALTH("ondemandtelehealth", "telehealth") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.QUICKSCHEDULE;
            }
        },
        DOCUMENT_CENTER("mydocs") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.DOCUMENT_CENTER;
            }
        },
        DOCUMENT_HUB("documents") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.DOCUMENT_HUB;
            }
        },
        UPCOMING_ORDERS("app/upcoming-orders") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.UPCOMING_ORDERS;
            }
        },
        FUTURE_APPOINTMENT("visitdetails", "startvideovisit") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.FUTURE_APPOINTMENT;
            }
        },
        SHORTCUT_PERSONALIZATION("menu/changeshortcuts") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.SHORTCUT_PERSONALIZATION;
            }
        },
        PAST_APPOINTMENT("visitsummary", "visitsummary/detail", "visitsummary/notes", "admissionsummary/detail",
                "admissionsummary/notes", "visits/visitdetails") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.PAST_APPOINTMENT;
            }
        },
        ECHECKIN("echeckin") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.ECHECKIN;
            }
        },
        MESSAGES("messages", "messaging") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.MESSAGES_LIST;
            }
        },
        LEGACY_MESSAGE_DETAIL("legacymessagedetail") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.LEGACY_MESSAGE_DETAIL;
            }
        },
        MESSAGE_DETAIL("messagedetail", "messaging/review", "app/communication-center/conversation") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.MESSAGE_DETAIL;
            }
        },
        ASK_QUESTION("askquestion") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.ASK_QUESTION;
            }
        },
        LEGACY_GET_MEDICAL_ADVICE("legacymedadvice") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.LEGACY_GET_MEDICAL_ADVICE;
            }
        },
        GET_MEDICAL_ADVICE("medadvice") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.GET_MEDICAL_ADVICE;
            }
        },
        LEGACY_SEND_CUSTOMER_SERVICE_MESSAGE("legacycustsvc") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.LEGACY_GET_CUSTOMER_SERVICE;
            }
        },
        SEND_CUSTOMER_SERVICE_MESSAGE("custsvc", "billingcustsvc") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.GET_CUSTOMER_SERVICE;
            }
        },
        LAB_DETAIL("labdetail", "testresults/detail") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.TEST_RESULTS_DETAIL;
            }
        },
        ACCOUNT_SETTINGS("accountsettings") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.ACCOUNT_SETTINGS;
            }
        },
        NOTIFICATION_PREFERENCES("preferences", "personalinformation") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.NOTIFICATION_PREFERENCES;
            }
        },
        PATIENT_ESTIMATES("patientestimates", "estimates") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.PATIENT_ESTIMATES;
            }
        },
        PATIENT_ESTIMATES_DETAILS("estimates/getestimatedetails") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.PATIENT_ESTIMATE_DETAILS;
            }
        },
        PREGNANCY_HUB_ENROLL("pregnancyhub/enroll"){
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.PREGNANCY_HUB_ENROLL;
            }
        },
        COMMUNITY_MANAGE("communitymanage", "community/manage", "communitylinked") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.COMMUNITY_MANAGE;
            }
        },
        MYCHART_NOW_HOME("mychartnowhome", "mychartnow/home") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.MYCHART_NOW_HOME;
            }
        },
        SYMPTOM_CHECKER("symptomchecker") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.SYMPTOMCHECKER;
            }
        },
        CARE_TEAM("clinical/careteam", "careteam") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.CARE_TEAM_ACTIVITY;
            }
        },
        FDI("fdiredirect", "nativeandroidapp", "url") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.FDI_LINK_ACTIVITY;
            }
        },
        CUSTOM_MODE("custommode") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.CUSTOM_MODE;
            }
        },
        SHARE_EVERYWHERE("shareeverywhere") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.SHARE_EVERYWHERE;
            }
        },
        E_VISIT("evisit", "evisit/index", "evisit/landingpage", "evisitredirect") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.EVISIT;
            }
        },
        MOBILE_PERSONALIZE("mobilepersonalize") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.PERSONALIZE;
            }
        },
        APP_PREFERENCES("apppreferences") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.APP_PREFERENCES;
            }
        },
        MOBILE_ACCOUNT_SETTINGS("mobileaccountsettings", "security") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.MOBILE_ACCOUNT_SETTINGS;
            }
        },
        CHANGE_PASSWORD("security/changepassword") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.CHANGE_PASSWORD;
            }
        },
        PAPERLESS_STATEMENTS("paperless", "billing/paperless") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.PAPERLESS_STATEMENTS;
            }
        },
        FAMILY_ACCESS("familyaccess", "proxies/familyaccess") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.FAMILY_ACCESS;
            }
        },
        FINANCIAL_ASSISTANCE("financialassistance", "billing/financialassistance") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.FINANCIAL_ASSISTANCE;
            }
        },
        Education("education") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.EDUCATION;
            }
        },
        EDUCATION_POINT("educationpoint") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.EDUCATION_POINT;
            }
        },
        TEST_APPOINTMENT_MONITORING("internal_appointment_monitoring") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.TEST_APPOINTMENT_MONITORING;
            }
        },
        OPEN_ATTACHMENT("attachment") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.OPEN_ATTACHMENT;
            }
        },
        COVID_STATUS("covidstatus") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.COVID_STATUS;
            }
        },
        CONTACT_VERIFICATION("personalinformation/contactverification") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.CONTACT_VERIFICATION;
            }
        },
        EMAIL_VERIFICATION("personalinformation/emailverification") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.EMAIL_VERIFICATION;
            }
        },
        MOBILE_VERIFICATION("personalinformation/mobileverification") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.MOBILE_VERIFICATION;
            }
        },
        LOGOUT("logout") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.LOGOUT;
            }
        },
        APPOINTMENT_ARRIVAL_SETUP("appointmentarrival/setup") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.APPOINTMENT_ARRIVAL_SETUP;
            }
        },
        APPOINTMENT_ARRIVAL_CHECKIN("appointmentarrival/checkin") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.APPOINTMENT_ARRIVAL_CHECKIN;
            }
        },
        TIFF_ATTACHMENT("previewtiff") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.TIFF_ATTACHMENT;
            }
        },
        MOBILE_APP_REVIEW("mobileappreview") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.MOBILE_APP_REVIEW;
            }
        },
        EXTERNAL_PAYMENT_WINDOW("nativeexternalpayment") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.EXTERNAL_PAYMENT_WINDOW;
            }
        },
        CONTINUING_CARE("continuingcare") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.CONTINUING_CARE;
            }
        },
        UNSUPPORTED {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.UNSUPPORTED;
            }
        };

        /**
         * The aliases that select this type. The first alias is what getMode returns.
         */
        private final String[] _modes;

        DeepLinkType(String... modes) {
            _modes = modes;
        }

        /**
         * returns the enum type for the passed in string to resolve the base feature type needed to create an intent
         */
        public static DeepLinkType getEnum(@NonNull String deepLinkDependency) {
            // Types are scanned in declaration order and the first alias that matches wins. An
            // alias listed under two types would always resolve to the earlier one. Paths come
            // lowercased from extractDeepLinkPath, so aliases must be written in lowercase.
            for(DeepLinkType mode : DeepLinkType.values()) {
                for(String value : mode.getValues()) {
                    if(StringHelper.areEqual(value, deepLinkDependency)) {
                        return mode;
                    }
                }
            }
            // No alias matched, so the caller gets UNSUPPORTED instead of null.
            return DeepLinkType.UNSUPPORTED;
        }

        public String getMode() {
            // UNSUPPORTED declares no aliases, so varargs gives it an empty array and this returns
            // null for it.
            if(_modes != null && _modes.length > 0) {
                return _modes[0];
            }
            return null;
        }

        public String[] getValues() {
            return _modes;
        }

        public abstract BaseFeatureType getBaseFeature();
    }

    /**
     * Same as setting a null listener. Links are then handled only by the app.
     */
    public static void clearDeepLinkListener() {
        deepLinkListener = null;
    }

    /**
     * Interface to control whether a deep link should be processed by the Springboard
     */
    public interface DeepLinkListener {

        /**
         * Called when a deep link is received to process.
         * @param parameters: Parameters for the Deep Link.
         * @return True if the deep link has been handled and the Springboard shouldn't attempt to process it.
         */
        boolean onDeepLinkInvoked(Map<String, String> parameters);
    }
}
