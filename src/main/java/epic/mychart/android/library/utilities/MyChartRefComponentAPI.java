package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.LocationSettingsChecker;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.BillingWebViewFragmentManager;
import epic.mychart.android.library.community.CommunityManager;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.ThemeLoader;
import epic.mychart.android.library.general.ThemeProvider;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.healthsummary.HealthIssuesFragment;
import epic.mychart.android.library.idletimer.IdleTimer;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.medications.MedicationsWebViewFragmentManager;
import epic.mychart.android.library.medications.WelcomeMedicationFragment;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.EulaActivity;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.PhonebookLoader;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.ProviderView;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A class that MyChartRef uses to access business logic from MyChart
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI, IQuestionnairesBridgingComponentAPI, IAppointmentComponentAPI, ITrackMyHealthComponentAPI,
    IHealthSummaryBridgingComponentAPI, ITestResultDetailComponentAPI, IMedicationsBridgingComponentAPI, IH2GManageMyAccountComponentAPI, IApplicationComponentAPI,
    IDeepLinkComponentAPI, IH2GOrgPopupComponentAPI, INativeMessagesComponentAPI, IBillingComponentAPI, IAuthenticationComponentHostingApplication {

    /**
     * @return If this build should allow internal-only functionality. Always false.
     */
    @Override
    public boolean isInternalBuild() {
        return false;
    }

    ///
    /// General In-Component Marshalling Functionality
    ///

    @Override
    public ComponentAccessResult hasAccessForQuestionnaireActivity(PatientContext patientContext) {
        // Every piece of patient context must be present. No security point is checked for
        // questionnaires.
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * @return the web based medications fragment when available for the current user, otherwise the native medications fragment
     */
    @Override
    public Fragment getMedicationsFragment() {
        // The web list is used only when the feature is enabled and the user also has access to
        // it. It additionally requires a user context to be available; in every other case the
        // native welcome fragment is returned.
        if(AppSession.isWebMedicationsEnabled() && AppSession.hasWebMedicationsAccess()) {
            UserContext userContext = ContextProvider.get().getContext(AppSession.getWebServer(),AppSession.getCurrentUser());
            PatientContext patientContext = ContextProvider.get().getContext(AppSession.getWebServer(),
                    AppSession.getCurrentUser(),
                    AppSession.getPatientForIndex(AppSession.getCurrentPatientIndex()));
            if (userContext != null) {
                // The patient context may be null here; only the user context is required for the
                // web view.
                MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, "medslist", null);
                MedicationsWebViewFragmentManager manager = new MedicationsWebViewFragmentManager();
                return MyChartWebViewFragment.newInstance(webArgs, manager, null, MyChartWebViewFragment.ButtonStyle.NONE);
            }
        }
        return WelcomeMedicationFragment.newInstance();
    }

    /**
     * Get a fragment for the HealthIssuesFragment (Shown by the Healthsummary component)
     *
     * @param context     The context used to instantiate the fragment.
     * @return the Health Issue Fragment.
     */
    @Override
    public Fragment getHealthIssuesFragment(Context context) {
        return Fragment.instantiate(context, HealthIssuesFragment.class.getName());
    }

    @Override
    public View getProviderDetailedView(Context context,
                                        String providerName,
                                        String imageURLString,
                                        String address,
                                        String distance,
                                        String specialty,
                                        boolean isPcp,
                                        boolean isInNetwork,
                                        boolean isMyPcp,
                                        boolean isAvailableMR,
                                        String networkId,
                                        boolean showMyPriority,
                                        String providerId,
                                        String orgId) {
        Provider provider = new Provider(providerName,
                                         imageURLString,
                                         address,
                                         distance,
                                         specialty,
                                         isPcp,
                                         isInNetwork,
                                         isMyPcp,
                                         isAvailableMR,
                                         networkId,
                                         showMyPriority,
                                         providerId,
                                         orgId,
                                         false);
        ProviderView view = new ProviderView(context, provider, false, false);
        return view.createView();
    }

    @Override
    public Date getDateFromServerDateFormat(String theString) {
        return DateUtil.parse(theString, DateUtil.DateFormatType.SERVER_DATE);
    }

    ///
    /// Android Only Marshalling Functionality
    ///

    @Override
    public PatientContext getCurrentPatientContext() {
        return AppSession.getPatientContext();
    }

    @Override
    public UserContext getCurrentUserContext() {
        return AppSession.getUserContext();
    }

    /**
     * Get the device's ID.
     *
     * @return The device's ID.
     */
    @Override
    public String getDeviceId() {
        return DeviceStateUtil.getDeviceId();
    }

    /**
     * Get the device name.
     *
     * @return The device name.
     */
    @Override
    public String getDeviceName() { return DeviceStateUtil.getDeviceName(); }

    // region MyChartManager

    /**
     * Determines if the current app is branded.
     * @return If this is some version of a branded app.
     */
    @Override
    public boolean isBrandedApp() {
        return MyChartManager.isBrandedApp();
    }

    /**
     * Determines if the current app is a branded app submitted by the vendor.
     * @return If this is a vendor submitted branded app.
     */
    @Override
    public boolean isEpicSubmittedApp() {
        return MyChartManager.isEpicSubmittedApp();
    }

    /**
     * Determines if the current app is an app submitted by a customer.
     * @return If this is a Customer owned and submitted branded app.
     */
    @Override
    public boolean isSelfSubmittedApp() {
        return MyChartManager.isSelfSubmittedApp();
    }

    @Override
    public boolean isSelfSubmittedCustomerUsingHomepage() {
        WebServer server = AppSession.getWebServer();
        // This is true for every app that is not self-submitted. For a self-submitted app, the
        // answer depends on whether the session's web server has a home page; that server is read
        // even when it would not be needed.
        return !MyChartManager.isSelfSubmittedApp() || server.isHomePageEnabled();
    }

    /**
     * Whether a branded app is running a test library whose expiration date has passed.
     */
    @Override
    public boolean isTestLibraryExpired() {
        // Short-circuit evaluation means the expiration string is parsed only for branded apps
        // that actually have an expiration. Expiry is true only once the date is strictly before
        // the current time.
        return MyChartManager.isBrandedApp() && LibraryExpiration.hasExpiration()
                && DateUtil.parse(LibraryExpiration.getExpirationDateString(), DateUtil.DateFormatType.SERVER_DATE).before(new Date());
    }

    /**
     * Gets the Org ID for the branded server.
     *
     * @return the Org ID for the branded server.
     */
    @Override
    public String getBrandedAppOrgId(Context context) {
        WebServer webServer = WebServer.createBrandedServer(context);
        return webServer.getOrgId();
    }

    @Override
    public int tryPasscodeLogin(Context context, String patientOrdinal, String passcode) {
        return DeviceStateUtil.tryPasscodeLogin(context,patientOrdinal,passcode);
    }

    @Override
    public void clearCookiesInDomain(String domain, boolean clearAll) {
        // Cookies are always fully cleared, regardless of the flag passed in
        CookieManager2.clearCookies(domain, true);
    }

    @Override
    public void clearEpicMyChartUrl() {
        PushNotificationManager.getInstance().clearMyChartUrl();
    }

    @Override
    public String getEpicMyChartUrl() {
        return PushNotificationManager.getInstance().getMyChartUrl();
    }

    /**
     * Stores the given string value in the encrypted application storage with the given key.
     *
     * @param key                 The key with which to retrieve the string value.
     * @param value               The string containing the value to store in the encrypted storage.
     * @param removeIfValueIsNull Indicates if the key should be removed if the value given was null.
     */
    @Override
    public void setDeviceStoredString(String key, String value, boolean removeIfValueIsNull) {
        DeviceStateUtil.setDeviceStoredString(key, value, removeIfValueIsNull);
    }

    /**
     * Gets a string value stored in the encrypted application storage with the given key.
     *
     * @param key         The key with which the string value was stored.
     * @param markExpired Indicates if the key should be marked expired when retrieved.
     * @return The string stored with the given key.
     */
    @Override
    public String getDeviceStoredString(String key, boolean markExpired) {
        return DeviceStateUtil.getDeviceStoredString(key, markExpired);
    }

    /**
     * Removes a stored value in the encrypted application storage with the given key.
     */
    @Override
    public void removeDeviceStoredString(String key) {
        DeviceStateUtil.removeDeviceStoredString(key);
    }

    // endregion

    // region Device Token Login

    @Override
    public void setupDeviceForEncryption(Context appContext) {
        // The token key is initialized under a fixed alias, with false passed as the second
        // argument.
        EncryptionHelper.initializeKey("MyChart_TokenKey", false, appContext);
    }

    /**
     * Gets the login token for the given patient ordinal on this device.
     *
     * @param newLoginPatientOrdinal the config for the ordinal that will be logged into
     * @return The device login token.
     */
    @Override
    public String getDeviceLoginToken(String newLoginPatientOrdinal){
        return DeviceStateUtil.getDeviceLoginToken(newLoginPatientOrdinal);
    }

    /**
     * Gets the username used for secondary authentication
     *
     * @param newLoginPatientOrdinal the config for the ordinal that will be logged into
     * @return the username to prepopulate for re-authentication on the current device.
     */
    @Override
    public String getDeviceTokenLoginUsername(String newLoginPatientOrdinal) {
        return DeviceStateUtil.getDeviceTokenLoginUsername(newLoginPatientOrdinal);
    }

    // endregion

    // region ORG Selection
    @Override
    public Intent getOrgSelectionIntent(Context context){
        return new Intent(context, PreferredProvidersActivity.class);
    }

    // endregion

    // region Legal Documents

    @Override
    public boolean isEULAAccepted() {
        return EulaActivity.isAccepted();
    }

    @Override
    public Intent getEULAIntent(Context context) {
        return new Intent(context, EulaActivity.class);
    }

    @Override
    public Intent getTermsAndConditionsActivity(Context context){
        return new Intent(context, TermsConditionsActivity.class);
    }

    // endregion

    // region Backend Info

    /**
     * Gets the current locale of this device according to the MyChart language setting.
     *
     * @return The current locale of this device according to the MyChart language setting.
     */
    @Override
    public Locale getLanguageLocale() {
        return LocaleUtil.getAppLocale();
    }

    /**
     * Gets the current locale of this device according to the MyChart language setting.
     *
     * @return The current locale tag of this device according to the MyChart language setting.
     */
    @Override
    public String getLanguageString() {
        return LocaleUtil.getLocaleTag();
    }

    @Override
    public Locale getFormatterLocale() {
        return LocaleUtil.getLocale();
    }

    @Override
    public boolean isArabicLocale() {
        return LocaleUtil.isArabic();
    }

    /**
     * Gets the locale tag to identify the user's current region/formatter, according to MyChart settings.
     *
     * @param forBackendCall if this locale is to be used in a backend call. This impacts how the locale string is generated.
     * @return An identifier string for the locale.
     */
    @Override
    public String getCommandLocale(boolean forBackendCall) {
        return LocaleUtil.getFormatterLocaleTag(forBackendCall);
    }

    // endregion

    // region GeoLocation stuff

    /**
     * Retrieve the CSN of the appointment that is currently registered for arrival tracking,
     * or an empty string if there is none.
     */
    @Override
    public String getMonitoredAppointmentCSN(Context context) {
        MonitoredForArrivalAppointment appointmentCached = AppointmentArrivalMonitoringManager.getMonitoredAppointment(context);
        if(appointmentCached != null) {
            return appointmentCached.getCsn();
        }
        // An empty string, never null, means no appointment is being monitored.
        return "";
    }

    // endregion

    // region Idle timer

    /**
     * Resets the idle timer.
     */
    @Override
    public void resetIdleTimer() {
        IdleTimer.reset();
    }

    /**
     * Stops the idle timer
     */
    @Override
    public void stopIdleTimer() {
        IdleTimer.stop();
    }

    /**
     * Starts the idle timer
     */
    @Override
    public void startIdleTimer() {
        IdleTimer.start();
    }

    // endregion

    // region Community

    /**
     * Sets a community search feature to currently checking status.
     * @param featureName The feature that is checking.
     */
    @Override
    public void setFeatureIsCurrentlyCheckingStatus(String featureName) {
        CommunityManager.getInstance().setFeatureIsCheckingStatus(featureName);
    }

    /**
     * Begin a community request
     */
    @Override
    public void launchCommunityLoadingStatusRequest(Context context) {
        CommunityManager.launchLoadingStatusRequest(context);
    }

    /**
     * Indicates if all community async data should be requested
     *
     * @return True if async db loading is supported.
     */
    @Override
    public boolean canAsynLoadingExternalData() {
        return CommunityUtil.isAsyncLoadingSupported();
    }

    /**
     * Get a intent to a new activity for community refresh
     *
     * @param pContext       The patient context
     * @param context        Application context
     * @param updateContext  The context that is requesting the update
     * @return the refresh activity intent, or null if there is no patient or organization.
     */
    @Override
    public Intent getCommunityRefreshActivityIntent(PatientContext pContext, Context context, CommunityUpdateContext updateContext) {
        if (pContext == null || pContext.getPatient() == null || pContext.getOrganization() == null) {
            return null;
        }
        // A null update context defaults to the manage-my-account context.
        return CommunityUtil.makeRefreshActivityIntent(context, updateContext == null ? CommunityUpdateContext.MANAGEMYACCOUNT : updateContext);
    }


    // region H2G
    @Override
    public DialogFragment getH2gErrorPopup(List<PEOrganizationInfo> settingsList, String appId) {
        return getH2gErrorPopup(settingsList, appId, true);
    }
    // endregion

    ///
    /// Android only UI Functionality
    ///

    @Override
    public Intent getPasswordChangeExpireActivity(Context context) {
        return PasswordChangeActivity.makeIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiry);
    }

    // region Community related info
    /**
     * Remove all alerts for the current app session patient
     */
    @Override
    public void invalidateAlertsForPatient(Context context) {
        AlertManager.getInstance().invalidateAlerts(context, AppSession.getCurrentPatient());
    }

    // endregion

    /**
     * Gets the application's ID
     * @return The application's ID
     */
    @Override
    public String getApplicationId() {
        String applicationId;
        // Non-branded apps always report the fixed application ID "2". Branded apps use the ID
        // from MyChartManager.
        if(MyChartManager.isBrandedApp()) {
            applicationId = MyChartManager.getAppId();
        } else {
            applicationId = "2";
        }
        return applicationId;
    }

    /**
     * Gets the application's Key
     * @return The application's Key
     */
    @Override
    public String getApplicationKey() {
        return MyChartManager.getApplicationKey();
    }

    /**
     * Get the device stored string that stores the last patient context
     * @return the device stored string
     */
    @Override
    public String getDefaultPersonWprId(String entityId) {
        return DeviceStateUtil.getDefaultPersonWprId(entityId);
    }

    /**
     * Set the device stored string that stores the last patient context
     * @param entityId
     * @param wprId
     */
    @Override
    public void setDefaultPersonWprId(String entityId, String wprId) {
        DeviceStateUtil.setDefaultPersonWprId(entityId, wprId);
    }

    @Override
    public String getPrivacyPolicyURL() {
        return MyChartManager.getPrivacyPolicyURL();
    }

    /**
     * Whether dates should be written with the month before the weekday.
     */
    @Override
    public boolean isOrderMonthWeekday() {
        return LocaleUtil.usesMonthFirstDate();
    }

    ///
    /// App Preferences Functionality
    ///

    /**
     * Whether or not the app has preferences enabled and should show the preferences menu item. This matches the Branding_Enable_App_Preferences
     * configuration value.
     * @return True if the app preferences menu item should be visible, false otherwise
     */
    @Override
    public boolean hasAppPreferencesIntent(Context context) {
        return context.getResources().getBoolean(R.bool.Branding_Enable_App_Preferences);
    }

    /**
     * Get the app preferences activity intent.
     * @return A component or activity intent to launch a screen for modifying app preferences
     */
    @Override
    public Intent getAppPreferencesIntent(Context context) {
        // This returns null when app preferences are turned off by branding configuration.
        if(!hasAppPreferencesIntent(context)) {
            return null;
        }
        return new Intent(context, PreferencesFragmentActivity.class);
    }

    /**
     * Increment the app open counts
     */
    @Override
    public void incrementLoginCounter() {
        DeviceStateUtil.incrementLoginCounter();
    }

    /**
     * Set that the App Review Card has been dismissed in the current cycle
     * @param isDismissed Should the card be dismissed
     */
    @Override
    public void setAppReviewCardDismiss(boolean isDismissed) {
        DeviceStateUtil.setAppReviewCardDismissed(isDismissed);
    }

    /**
     * Check if the App Review card should be displayed
     */
    @Override
    public boolean shouldDisplayAppReviewCard() {
        return DeviceStateUtil.shouldDisplayAppReviewCard();
    }

    /**
     * Check if secondary login is set up on this device for a user other than the current one.
     */
    @Override
    public boolean isSecondaryLoginEnabledForOtherUser() {
        // Secondary login belongs to another user only when a stored secondary username exists and
        // differs from the session username. An empty stored name always yields false.
        return !StringHelper.isEmpty((CharSequence) DeviceStateUtil.getSecondaryLoginUsername()) &&
                !StringHelper.areEqual(AppSession.getUsername(), DeviceStateUtil.getSecondaryLoginUsername());
    }

    /**
     * Remove secondary auth tokens
     */
    @Override
    public void removeExistingSecondaryLoginToken(Context context) {
        // The secondary login token is removed first, then its related settings.
        DeviceStateUtil.removeSecondaryLoginToken(context);
        DeviceStateUtil.removeSecondaryLoginSettings(context);
    }

    /**
     * Set alerts to avoid displaying secondary login alert
     */
    @Override
    public void setPreventSecondaryLoginAlert() {
        DeviceStateUtil.setPreventSecondaryLoginAlert(AppSession.getUserId());
    }

    /**
     * Handle the alerting for secondary auth failures based on the max attempts and security
     */
    @Override
    public void onMaxAttemptsReachedForBiometrics(Context context, String username) {
        DeviceStateUtil.onMaxBiometricAttemptsReached(context, username);
    }

    // endregion

    ///
    /// Component marshalling applications
    /// Due to their scale and possible variations, these are generally grouped by their desired component
    ///

    //region IAuthenticationComponentAPI

    /**
     * Performs any asynchronous tasks that come as a result of the primary login request.
     *
     * @param context the application context
     */
    @Override
    public void performAsyncLoginTasks(Context context) {
        AuthenticationService.initializeBranding(context);
    }

    /**
     * Runs any required clean up when the login sequence has completed.
     *
     * @param context the application context
     */
    @Override
    public void onLoginCompleted(Context context) {
        AuthenticationService.clearLoginSession(context);
    }

    /**
     * Passes the initial login response to the app session.
     *
     * @param loginResponse   The login response.
     * @param phonebookEntry  the phonebook entry used in the login request
     */
    @Override
    public void onInitialLoginCompleted(Context context, com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse loginResponse,
                                        IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        AppSession.onInitialLoginCompleted(context, loginResponse, phonebookEntry);
    }

    @Override
    public void logout(Context context) {
        // Logout and switchOrg make the same call and differ only in the last flag, which is true
        // only when switching organization.
        BinaryUtil.logout(context, false, false);
    }

    @Override
    public void switchOrg(Context context) {
        BinaryUtil.logout(context, false, true);
    }

    /**
     * Passes the loaded patient accesses to the app session
     *
     * @param patientsList The patients loaded into AppSession.
     */
    @Override
    public void onPatientsLoaded(List<PatientAccess> patientsList) {
        AppSession.setPatientAccessList(patientsList);
    }

    /**
     * Whether or not the patient context logout button should be enabled.
     *
     * @return True if it should be enabled, false if not
     */
    @Override
    public boolean shouldEnableLogoutButton() {
        return MyChartManager.shouldEnableLogoutButton();
    }

    /**
     * Determine if the organization selection should be hidden
     */
    @Override
    public boolean shouldHideOrgSelection(Context context) {
        return PreferredProvidersActivity.shouldHideOrgSelection();
    }

    @Override
    public boolean shouldDisableOutpatientMeds() {
        return AppSession.shouldDisableOutpatientMeds();
    }

    @Override
    public String constructEpicHttpDeepLinkUrl(String path, HashMap<String, String> queryArgs) {
        return DeepLinkManager.buildEpicHttpUrl(path, queryArgs);
    }

    /**
     * Obtains a list of all supported secondary login methods which should show up in patient context
     * @param context   the context
     * @return the list of secondary login methods
     */
    @Override
    public List<SecondaryLoginMethod> getAvailableSecondaryLoginMethodsToSetUp(Context context){
        List<SecondaryLoginMethod> methods = new ArrayList<>();
        // Passcode is a prerequisite: biometric is offered only when passcode is supported and
        // biometric hardware is available. The list is empty when passcode is not supported and
        // never contains biometric alone.
        if (LocationSettingsChecker.isPasscodeSupported()) {
            methods.add(SecondaryLoginMethod.PASSCODE);
            if (BiometricUtils.isBiometricAvailable(context)) {
                methods.add(SecondaryLoginMethod.BIOMETRIC);
            }
        }
        return methods;
    }

    @Override
    public boolean hasPreloginCovidStatusToken() {
        // A missing authentication component is treated as having no token.
        IAuthenticationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (api == null) {
            return false;
        }
        IAuthenticationComponentAPI.IRestrictedAccessToken restrictedAccessToken =
                api.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        // The token only counts when it belongs to the current organization and user
        return restrictedAccessToken != null && restrictedAccessToken.hasValues()
                && StringUtils.isEqual(restrictedAccessToken.getOrgId(), AppSession.getWebServer().getOrgId())
                && StringUtils.isEqual(restrictedAccessToken.getUsername(), AppSession.getUsername());
    }

    @Override
    public boolean isFullyAuthenticated() {
        return WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;
    }

    @Override
    public boolean isNewLoginEnabled(Context context) {
        // Any exception while checking for the new login is printed and swallowed, so the old
        // login is used as the fallback.
        try {
            return MyChartManager.getMyChartManager().shouldUseNewLogin(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean canLaunchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        // Only WebServer entries carry the recovery and sign-up URLs. Any other phonebook entry
        // type cannot launch these workflows.
        if (!(phonebookEntry instanceof WebServer)) {
            return false;
        }
        WebServer server = (WebServer) phonebookEntry;

        return !StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl());
    }

    @Override
    public void launchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        if (!(phonebookEntry instanceof WebServer)) {
            return;
        }
        WebServer server = (WebServer) phonebookEntry;

        // The launch methods repeat the URL check from their matching can-launch methods, so a
        // blank URL does nothing instead of opening a page.
        if (!StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl())) {
            openUsernameRecovery(context, server);
        }
    }

    @Override
    public boolean canLaunchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        if (!(phonebookEntry instanceof WebServer)) {
            return false;
        }
        WebServer server = (WebServer) phonebookEntry;

        return !StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl());
    }

    @Override
    public void launchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        if (!(phonebookEntry instanceof WebServer)) {
            return;
        }
        WebServer server = (WebServer) phonebookEntry;

        if (!StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl())) {
            openPasswordRecovery(context, server);
        }
    }
    @Override
    public boolean canLaunchSignUpWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        if (!(phonebookEntry instanceof WebServer)) {
            return false;
        }
        WebServer server = (WebServer) phonebookEntry;

        return !StringUtils.isNullOrWhiteSpace(server.getSignupUrl());
    }

    /**
     * Unlike the recovery launchers, sign-up opens without checking its URL. Callers are expected
     * to check canLaunchSignUpWorkflow first.
     */
    @Override
    public void launchSignUpWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        if (!(phonebookEntry instanceof WebServer)) {
            return;
        }
        WebServer server = (WebServer) phonebookEntry;

        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.SignUp));
    }

    @Override
    public boolean canLaunchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        if (!(phonebookEntry instanceof WebServer)) {
            return false;
        }
        WebServer server = (WebServer) phonebookEntry;

        // Reset password is gated on the password recovery URL. No separate reset URL is checked.
        return !StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl());
    }

    @Override
    public void launchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        if (!(phonebookEntry instanceof WebServer)) {
            return;
        }
        WebServer server = (WebServer) phonebookEntry;

        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded));

    }

    @SuppressWarnings("SameParameterValue")
    private void openPasswordRecovery(Context context,
                                    WebServer webServer) {
        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, webServer, AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery));
    }

    private void openUsernameRecovery(Context context,
                                              WebServer webServer) {
        context.startActivity(AccountManagementWebViewActivity.makeIntent(context, webServer, AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery));
    }

    @Override
    public void loadPhonebookEntries(Context context, final OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>> listener) {
        PhonebookLoader.loadPhonebook(context, new PhonebookLoader.Listener() {
            @Override
            public void onSuccess(ServiceResponse<WebServer> response) {
                // The phonebook servers are copied into a list of the interface type the listener
                // expects.
                ArrayList<IAuthenticationComponentAPI.IPhonebookEntry> returnList = new ArrayList<>(response.getItems());
                listener.onWebServiceComplete(returnList);
            }

            @Override
            public void onFailure(HttpResponse httpResponse) {
                // A failed load is reported to the listener as null rather than as an empty list.
                listener.onWebServiceComplete(null);
            }
        });
    }

    @Override
    public void loadThemeForServer(IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, boolean forceFresh, String themeVersion, final IThemeListener listener) {
        ThemeLoader.loadTheme(phonebookEntry, forceFresh, themeVersion, listener);
    }

    @Override
    public IPETheme getDefaultTheme() {
        return ThemeProvider.getDefaultTheme();
    }


    @Override
    public Intent getMainActivityIntent(Context context) {
        return MyChartManager.getMainActivityIntentInternal(context);
    }

    /**
     * Gets the activity class used for the old login screen
     * @return the login activity class
     */
    @Override
    public Class<? extends Activity> getClassForOldLogin() {
        return LoginActivity.class;
    }

    // endregion

    // region IDeepLinkManagerComponentAPI

    /**
     * Gets the intent for a given deeplink.
     *
     * @param deepLink Contains the feature to access and parameters.
     * @param context  Any valid context.
     * @return An intent for an Android app.
     */
    @Override
    public Intent makeIntentForActivity(String deepLink, Context context) {
        return DeepLinkManager.getIntentForUrl(deepLink, context);
    }

    @Override
    public void launchActivity(Context context, IPEPerson person, String dataContext, String urlParams) {
        DeepLinkManager.openDeepLinkForPerson(context, person, dataContext, urlParams);
    }

    @Override
    public void switchCurrentPerson(Context context, IPEPerson person) {
        // Use deep link manager to do the switch
        DeepLinkManager.activatePerson(context, person);
        IMyChartNowComponentAPI mcnComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (mcnComponentAPI != null) {
            mcnComponentAPI.setMyChartNowHasShownForCurrPatient(false);
        }
    }

    /**
     * Gets the branding launch scheme configured for the app.
     *
     * @param context the application context
     * @return The branding launch scheme
     */
    @Override
    public String getBrandingLaunchScheme(Context context) {
        return context.getResources().getString(R.string.Branding_Launch_Scheme);
    }

    // endregion

    // region IH2GOrgPopupComponentAPI

    /**
     * Helper method for building the h2g org popup dialog based on the settings provided.
     *
     * @param settings      The settings list
     * @param appId         The application id
     * @param youHaveAccess True if the updated org allows the user access, false if the organization is detached.
     * @return a fragment to be used for displaying h2g feature info to the user after an org discovery update.
     */
    @Override
    public DialogFragment getH2gErrorPopup(List<PEOrganizationInfo> settings, String appId, boolean youHaveAccess) {
        // The popup is built with fixed false and true flags. Only the access flag varies between
        // callers; the two-argument overload passes true.
        return H2GDataSourceFragment.newInstance(settings, appId, false, true, youHaveAccess);
    }

    // endregion

    // region IBillingComponentAPI

    /**
     * Returns the appropriate Bundle of Arguments for launching the billing feature
     * @param context the context used for the title
     * @param dataContext the web data context to open
     * @param webUrlParams the web url parameters
     * @return Bundle of arguments for launching the billing webview fragment
     */
    @Override
    public Bundle getFragmentArgumentsForBilling(Context context, String dataContext, List<Parameter> webUrlParams) {
        // A null patient context makes the billing arguments fall back to the session's patient
        // unless the user-only context applies.
        return getFragmentArgumentsForBilling(context, dataContext, null, webUrlParams);
    }

    /**
     * Returns the appropriate Fragment for launching the billing feature from the correct AppContext
     * @param appContext the appropriate AppContext for launching billing
     * @return instantiated fragment for the billing feature
     */
    @Override
    public MyChartWebViewFragment getBillingFragment(Context appContext) {
        return getBillingFragment(appContext, null);
    }

    @Override
    public MyChartWebViewFragment getBillingFragment(Context context, PatientContext patientContext) {
        // The billing fragment always opens the "accounts" data context. It returns null under the
        // same conditions as buildBillingWebArgs.
        MyChartWebArgs webArgs = buildBillingWebArgs("accounts", patientContext, null);
        if (webArgs == null) return null;
        MyChartWebViewFragmentManager manager = new BillingWebViewFragmentManager();
        return MyChartWebViewFragment.newInstance(webArgs, manager, BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public Bundle getFragmentArgumentsForBilling(Context context, String dataContext, PatientContext patientContext, List<Parameter> webUrlParams) {
        MyChartWebArgs webArgs = buildBillingWebArgs(dataContext, patientContext, webUrlParams);
        if (webArgs == null) return null;
        Bundle arguments = new Bundle();
        // These keys and value types must match what MyChartWebViewFragment reads back from its
        // arguments. The manager is stored as a class plus its argument bundle so the fragment can
        // rebuild it after being recreated.
        arguments.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        arguments.putString("MyChartWebViewFragment.KEY_TITLE", BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context));
        MyChartWebViewFragmentManager manager = new BillingWebViewFragmentManager();
        arguments.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", BillingWebViewFragmentManager.class);
        arguments.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS",manager.getArgs());
        // The button style is stored as its int value rather than the enum itself.
        arguments.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        arguments.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return arguments;
    }

    /**
     * Builds the shared web arguments for the billing entry points. It returns null when no user
     * context can be made for the current server and user, and callers pass that null straight
     * back to their own callers.
     */
    private MyChartWebArgs buildBillingWebArgs(String dataContext, PatientContext patientContext, List<Parameter> webUrlParams) {
        MyChartWebArgs webArgs;

        UserContext userContext = ContextProvider.get().getContext(AppSession.getWebServer(),
                AppSession.getCurrentUser());

        if (userContext == null) {
            return null;
        }

        boolean hasHomePage = AppSession.getWebServer().isFeatureAvailable(SupportedFeature.HOME_PAGE);
        boolean billingAvailableForNonPatient2015 = AppSession.isNonPatientUser();
        // The user-only context is used when the server lacks the home page feature and the
        // session user is a non-patient. In that case the web view opens with no patient at all,
        // even if a patient context was passed in.
        boolean enableUserContext = !hasHomePage && billingAvailableForNonPatient2015;

        if (enableUserContext) {
            webArgs = new MyChartWebArgs(userContext, null, dataContext, webUrlParams);
        } else if (patientContext != null) {
            webArgs = new MyChartWebArgs(userContext, patientContext, dataContext, webUrlParams);
        } else {
            // With no explicit patient context, billing falls back to the patient currently active
            // in the app session.
            PatientContext currentPatientContext = AppSession.getPatientContext();
            webArgs = new MyChartWebArgs(userContext, currentPatientContext, dataContext, webUrlParams);
        }

        return webArgs;
    }

    @Override
    public ComponentAccessResult hasAccessForBilling(PatientContext patientContext) {
        // A null user context, or a user context lacking either a user or an organization, counts
        // as not authenticated.
        UserContext userContext = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        IPEUser user = userContext.getUser();
        IPEOrganization organization = userContext.getOrganization();
        if (user == null || organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Any one of the three account inquiry security points is enough to grant billing access.
        // The order of checks fixes which result comes back: a missing authentication is reported
        // before a missing server update, which is reported before missing security.
        if (BillingUtils.usesPatientContext()) {
            boolean hasHomePage = AppSession.getWebServer().isFeatureAvailable(SupportedFeature.HOME_PAGE);
            IPEPatient patient = null;
            if (patientContext != null) {
                patient = patientContext.getPatient();
            }
            // Security is checked on the patient when one applies, otherwise on the user
            if (patient != null && (hasHomePage || !AppSession.isNonPatientUser())) {
                // Patient-level security applies only when a patient is present and either the
                // server has a home page or the user is a patient. A non-patient user on a server
                // without a home page falls through to the user's own security points instead.
                if (!patient.hasSecurityPoint("ACCOUNTINQUIRY") && !patient.hasSecurityPoint("HBACCOUNTINQUIRY")
                        && !patient.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                    return ComponentAccessResult.MISSING_SECURITY;
                }
            } else if (!user.hasSecurityPoint("ACCOUNTINQUIRY") && !user.hasSecurityPoint("HBACCOUNTINQUIRY")
                    && !user.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        } else {
            // Without patient-context billing, a patient user is blocked when the billing server
            // needs an update, and a non-patient user is blocked when the server lacks the
            // non-patient billing feature. Both cases report MISSING_SERVER_UPDATE before any
            // security point is checked.
            if (!AppSession.isNonPatientUser() && AppSession.isBillingServerUpdateRequired()) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }
            if (AppSession.isNonPatientUser()
                    && !AppSession.is2015FeatureAvailable(AuthenticateResponse.Available2015Features.NonPatientBilling)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }
            if (!user.hasSecurityPoint("ACCOUNTINQUIRY") && !user.hasSecurityPoint("HBACCOUNTINQUIRY")
                    && !user.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    // endregion

    // region ITestResultDetailComponentAPI
    /**
     * Gets the intent for accessing the test result detail view
     *
     * @param patientContext patient context for the test result
     * @param encounterContext the encounter context for the test result
     * @param appContext the application context for the test result
     * @param resultId the result ID for the test result
     * @param resultName the result name for the test result
     * @param fromOrganization the organization from which the test result is coming from
     * @param orderCsn The order CSN string associated to the lab
     * @param activityTitle The title of the activity used for analytics
     * @param logOrderCsn   Whether the CSN is to be logged for analytics
     */
    @Override
    public Intent getTestResultDetailIntent(PatientContext patientContext, EncounterContext encounterContext, Context appContext,
        String resultId, String resultName, IOrganizationInfo fromOrganization,
        String orderCsn, String activityTitle, boolean logOrderCsn)
    {

        // First start by sanity checking if the patient has access to the test result
        if(hasAccessToTestResultDetails(patientContext,fromOrganization) != ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        // The Dxr link type is passed to the detail activity as the selected-link flag. The same
        // condition grants access above without LABDETAILS.
        boolean isSelectedLink = fromOrganization != null
                && fromOrganization.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue();
        // The access check above already rejects a null patient, so this guard repeats that
        // condition.
        if(patientContext.getPatient() == null){
            return null;
        }

        // create the test result detail activity intent
        Intent tResultIntent = TestResultDetailActivity.makeIntent(appContext,((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() ,
                resultId, orderCsn, isSelectedLink);

        // The extras are only added when the activity produced an intent. A null intent is
        // returned unchanged.
        if(tResultIntent!=null) {
            tResultIntent.putExtra("patientContext", patientContext);
            tResultIntent.putExtra("encounterContext", encounterContext);
            tResultIntent.putExtra("id", resultId);
            // The intent always carries an organization extra. When no organization is given, an
            // empty OrganizationInfo is stored instead of null.
            tResultIntent.putExtra("fromOrganization", fromOrganization != null?new OrganizationInfo(fromOrganization):new OrganizationInfo());
            tResultIntent.putExtra("testResultName", resultName);
            tResultIntent.putExtra("activityTitle", activityTitle);
            tResultIntent.putExtra("logencountercsn", logOrderCsn);
        }
        return tResultIntent;
    }

    /**
     * Gets whether or not the given patient should have access to the test result detail view
     *
     * @param patientContext patient context for the test result
     * @param fromOrganization the organization from which the test result is coming from
     */
    @Override
    public ComponentAccessResult hasAccessToTestResultDetails(PatientContext patientContext, IOrganizationInfo fromOrganization){
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        else if(!patientContext.getPatient().hasSecurityPoint("LABDETAILS")
                && !(fromOrganization != null && fromOrganization.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue())){
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }


    //endregion

    // region IHealthSummaryBridgingComponentAPI
    /**
     * Gets an intent for a health advisory scheduling activity
     * @param patientContext the app context for the health advisory
     * @param context the application context
     * @param adviceID the ID for the health advisory to schedule an appointment for
     * @param topicID the topic ID for the health advisory
     * @param invFrmFlowSheetSched the inviation flow sheet for the health advisory
     */
    @Override
    public Intent getHealthAdvisoryScheduleAppointmentActivityIntent(PatientContext patientContext, Context context, String adviceID, String topicID, boolean invFrmFlowSheetSched){
        if(hasAccessForHealthAdvisoryActivity(patientContext)!= ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        return WebSchedulingActivity.makeHealthAdvisorySchedulingIntent(context,adviceID,topicID,invFrmFlowSheetSched);
    }

    /**
     * Gets an intent for a patient assigned questionnaire activity
     * @param patientContext the app context for the patient assigned questionnaire
     * @param context the application context.
     * @param csn the patient assigned questionnaire's CSN.
     * @param surveyKey the patient assigned questionnaire's survey key.
     * @param surveyId the patient assigned questionnaire's survey ID.
     */
    @Override
    public Intent getPatientAssignedQuestionnaireActivityIntent(PatientContext patientContext, Context context, String csn, String surveyKey, String surveyId){
        if(hasAccessForQuestionnaireActivity(patientContext)!= ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        return PatientAssignedQuestionnaireWebViewActivity.makeIntent(context,csn,surveyKey,surveyId);
    }

    /**
     * Gets an intent for a health advisory activity
     * @param patientContext the app context for the health advisory
     * @param context the application context.
     * @param healthAdvisoryId the ID for the health advisory.
     * @param topicId the ID for the health advisory's topic.
     * @param viaPortal set if health advisory is launched from a portal.
     * @param viaOrgId the org id for the health advisory
     */
    @Override
    public Intent getHealthAdvisoryActivityIntent(
            PatientContext patientContext,
            Context context,
            String healthAdvisoryId,
            String topicId,
            String viaPortal,
            String viaOrgId) {
        if(hasAccessForHealthAdvisoryActivity(patientContext)!= ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        return HealthAdvisoryMarkCompleteActivity.makeIntent(context, healthAdvisoryId, topicId, viaPortal, viaOrgId);
    }

    /**
     * Get whether or not the given patient should have access to the Health Advisory activity
     * @param patientContext the app context for the health advisory
     */
    @Override
    public ComponentAccessResult hasAccessForHealthAdvisoryActivity(PatientContext patientContext){
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Security is checked before the server feature, so a patient without HEALTHREMINDERS gets
        // MISSING_SECURITY even on a server that lacks the feature.
        if(!patientContext.getPatient().hasSecurityPoint("HEALTHREMINDERS")){
            return ComponentAccessResult.MISSING_SECURITY;
        }
        else if(!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MARK_HMTOPIC_COMPLETE)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    //endregion

    // region IAppointmentComponentAPI

    /**
     * Gets an intent for a future appointment activity.
     *
     * @param patientContext the patient context for which the future appointment activity applies.
     * @param context        the application context.
     * @param csn            the virtual key for the appointment.
     * @param orgId          the organization ID.
     * @return the future appointment activity intent.
     */
    @Override
    public Intent getFutureAppointmentActivityIntent(PatientContext patientContext, Context context, String csn, String orgId){
        if(hasAccessForFutureAppointmentActivity(patientContext)!= ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        // The organization carries only the given ID and is marked as not managed by Epic.
        OrganizationInfo orgInfo = new OrganizationInfo();
        orgInfo.setOrgId(orgId);
        orgInfo.setIsManagedByEpic(false);
        return FutureAppointmentFragment.createIntent(context, csn, false, orgInfo, null, false);
    }

    /**
     * Represents whether or not the user has access to the future apppointment activity.
     *
     * @param patientContext the patient context for which the intent applies.
     * @return whether or not the user has access to the future apppointment activity.
     */
    @Override
    public ComponentAccessResult hasAccessForFutureAppointmentActivity(PatientContext patientContext){
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Either APPTDETAILS or PREADMISSION is enough for access.
        if(!patientContext.getPatient().hasSecurityPoint("APPTDETAILS")
                && !patientContext.getPatient().hasSecurityPoint("PREADMISSION")){
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets an intent for jumping immediately into a triage ticket scheduling workflow.
     *
     * @param patientContext the patient context for the triage ticket scheduling workflow.
     * @param context        the application context.
     * @param orgId          the organization ID.
     * @return the triage ticket scheduling workflow intent.
     */
    @Override
    public Intent getTicketSchedulingActivityIntent(PatientContext patientContext, Context context, String orgId){
        // The patient context is not checked here; access depends only on the app-wide web
        // scheduling permission.
        if(hasAccessForWebScheduling()!= ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        return WebSchedulingActivity.makeTicketSchedulingIntent(context,orgId,null,null,new OrganizationInfo(false));
    }

    /**
     * Gets an intent for jumping immediately into a care team appointment scheduling workflow.
     *
     * @param context        the application context.
     * @param provider       The IAppointmentProvider from where the call is invoked
     * @return the care team appointment scheduling workflow intent.
     */
    @Override
    public Intent getCareTeamSchedulingIntent(Context context, IAppointmentProvider provider){
        if(hasAccessForWebScheduling()!= ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        return WebSchedulingActivity.makeCareTeamSchedulingIntent(context,provider);
    }

    /**
     * Gets an intent for jumping immediately into a video visit scheduling workflow.
     *
     * @param patientContext the patient context for the video visit scheduling workflow.
     * @param context        the application context.
     * @param patientsCsn     Patient's current CSN.
     * @return the video visit scheduling workflow intent.
     */
    @Override
    public Intent getVideoVisitSchedulingIntent(PatientContext patientContext, Context context, String patientsCsn){
        if(hasAccessForVideoVisitScheduling(patientContext)!= ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        return WPAPIAppointments.makeOnDemandVideoVisitIntent(context,patientsCsn);
    }

    /**
     * Returns whether or not the user has access to the video scheduling feature
     *
     * @param patientContext the patient context for the video visit scheduling workflow.
     * @return ACCESS_ALLOWED if the user has access to the feature, NOT_AUTHENTICATED otherwise
     */
    @Override
    public ComponentAccessResult hasAccessForVideoVisitScheduling(PatientContext patientContext) {
        // Every non-allowed result from the video visit check, whatever its cause, is reported as
        // NOT_AUTHENTICATED.
        if(WPAPIAppointments.accessResultForOnDemandVideoVisit() == WPAccessResult.ACCESS_ALLOWED){
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
        else{
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
    }

    /**
     * Gets an intent for jumping immediately into a self check in flow from the homepage feed.
     *
     * @param patientContext the patient context for the self check in workflow.
     * @param context        the application context.
     * @param csn        The csn of the appointment that we are trying to check in for.
     * @return the self check in workflow intent, or null if the user has no access to check in.
     */
    @Override
    public Intent getEcheckinActivityIntent(PatientContext patientContext, Context context, String csn) {
        if(hasAccessForEcheckinActivity(patientContext)!= ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        return WebCheckInOnlineActivity.makeIntent(context, csn, new OrganizationInfo(false), null, false, null);
    }

    /**
     * Returns whether or not the user has access to the echeckin feature
     *
     * @param patientContext the patient context for the echeckin workflow.
     * @return the access result for the echeckin feature
     */
    @Override
    public ComponentAccessResult hasAccessForEcheckinActivity(PatientContext patientContext) {
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if(!patientContext.getPatient().hasSecurityPoint("ECHECKIN")){
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns whether or not the user has access to the web scheduling feature
     *
     * @return the access result for the web scheduling feature
     */
    @Override
    public ComponentAccessResult hasAccessForWebScheduling(){
        if (!AppointmentService.canWebSchedule()) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }
    // endregion

    // region ITrackMyHealthComponentAPI

    /**
     * Get an intent for the track my health activity
     * @param patientContext 	the patient context
     * @param context 	the app context
     * @return the track my health activity intent, or null if the user has no access
     */
    @Override
    public Intent getTrackMyHealthActivityIntent(PatientContext patientContext, Context context) {
        if(hasAccessForTrackMyHealthActivity(patientContext)!= ComponentAccessResult.ACCESS_ALLOWED){
            return null;
        }
        return TrackMyHealthActivity.makeIntent(context);
    }

    /**
     * Represents whether or not the user has access to the track my health activity
     * @param patientContext 	the patient context
     * @return whether or not the user has access to the track my health activity
     */
    @Override
    public ComponentAccessResult hasAccessForTrackMyHealthActivity(PatientContext patientContext) {
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Missing security is reported before a missing server feature.
        if(!patientContext.getPatient().hasSecurityPoint("PTENTDFLSH")){
            return ComponentAccessResult.MISSING_SECURITY;
        }
        else if(!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }
    //endregion

    // region INativeMessagesComponentAPI
    @Override
    public Intent getNativeProviderMessageIntent(PatientContext patientContext,
                                                 Context context,
                                                 IMessagingComponentAPI.IMessageProvider messageProvider) {
        // Composing is allowed only when the messaging component exists and grants medical advice
        // messaging to this patient context. Otherwise the result is null.
        IMessagingComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        if(api == null) {
            return null;
        }
        ComponentAccessResult result = api.hasAccessForSendingMedicalAdviceMessage(patientContext);
        if(result == ComponentAccessResult.ACCESS_ALLOWED) {
            return ComposeActivity.makeIntent(context, messageProvider);
        } else {
            return null;
        }
    }
    // endregion
}
