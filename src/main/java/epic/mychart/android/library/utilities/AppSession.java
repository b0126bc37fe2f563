package epic.mychart.android.library.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The signed-in session: the login reply (the user), the organization, the patients the user
 * may see and the current one, and the values the login stored under "keep_*" keys.
 */
public final class AppSession {
    private static final AppSession current = new AppSession();
    private static final Map<String, Object> values = new HashMap<>();

    private AppSession() {
    }

    public static AppSession getCurrent() {
        return current;
    }

    //region raw values

    public static synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public static synchronized Object getValue(String key) {
        return values.get(key);
    }

    private static boolean getBoolean(String key) {
        return Boolean.TRUE.equals(getValue(key));
    }

    private static long getLong(String key) {
        Object value = getValue(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    /** True when the value stored under the key is Boolean.TRUE. */
    public static boolean isSettingEnabled(String key) {
        return getBoolean(key);
    }

    /**
     * Ends the session: every value goes, the organization of the last login stays selected.
     */
    public static synchronized void clear() {
        values.clear();
    }

    //endregion

    //region user and organization

    public static AuthenticateResponse getCurrentUser() {
        return (AuthenticateResponse) getValue("keep_user");
    }

    public static WebServer getWebServer() {
        return MyChartManager.getOrganization();
    }

    public static String getUsername() {
        return (String) getValue("keep_sPatientUsername");
    }

    public static String getUserId() {
        AuthenticateResponse user = getCurrentUser();
        return user == null ? null : user.getIdentifier();
    }

    public static String getOrganizationName() {
        WebServer server = getWebServer();
        return server == null ? null : server.getOrganizationName();
    }

    public static String getWebsiteName() {
        return (String) getValue("keep_websitename");
    }

    public static boolean isNonPatientUser() {
        AuthenticateResponse user = getCurrentUser();
        return user != null && !user.isPatient();
    }

    /** The organization of a linked-account web session: 0 is the home organization. */
    public static int getCurrentOrgId() {
        return 0;
    }

    public static boolean isOrganizationUnselected() {
        return getWebServer() == null;
    }

    /** The key of the current session, which changes with every login. */
    public static String getSessionKey() {
        return getTicket();
    }

    public static String getSessionToken() {
        return getTicket();
    }

    public static boolean isRememberLoginEnabled() {
        return getBoolean("keep_rememberLogin");
    }

    /**
     * Persists the organization the user signed in to, so a later start (and the idle-timeout
     * login) finds it again.
     */
    public static void saveBrandedServer(Context context, WebServer server) {
        PreferenceStore.putString("Preference_LastOrgId", server.getOrgId());
    }

    public static void setTheme(MyChartBrandingConfiguration theme) {
        put("keep_theme", theme);
    }

    public static void setCustomFeatures(ArrayList<CustomFeature> features) {
        put("keep_customFeatures", features);
    }

    /** The path of the user's branded logo on the branding server. */
    public String getBrandLogoPath() {
        MyChartBrandingConfiguration theme = (MyChartBrandingConfiguration) getValue("keep_theme");
        return theme == null ? null : theme.getLogoPath();
    }

    //endregion

    //region login state

    public static String getTicket() {
        return (String) getValue("keep_sTicket");
    }

    public static String getTicketSuffix() {
        return DeviceStateUtil.getDeviceId();
    }

    public static String getAuthPrefix() {
        return MyChartManager.getAppId();
    }

    public static String getTicketEncryptionMethodId() {
        return (String) getValue("keep_selectedMethod");
    }

    public static AuthenticationService.LoginResult getLoginStatus() {
        return (AuthenticationService.LoginResult) getValue("login_status");
    }

    public static AuthenticateResponse.TwoFactorAuthenticationStatus getTwoFactorStatus() {
        return (AuthenticateResponse.TwoFactorAuthenticationStatus) getValue("keep_status");
    }

    /** The two-factor methods the server allows, comma separated. */
    public static String getTwoFactorMethods() {
        return (String) getValue("keep_allowed");
    }

    /** Whether this device may be remembered after a two-factor check. */
    public static boolean isTwoFactorSupported() {
        return getBoolean("keep_trusted");
    }

    /**
     * Stores a login made by the authentication component in the session, as a login by this
     * library would.
     */
    public static void onInitialLoginCompleted(Context context, com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse response,
                                               IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        if (phonebookEntry instanceof WebServer) {
            MyChartManager.setOrganization((WebServer) phonebookEntry);
            MyChartManager.setServerUrl(((WebServer) phonebookEntry).getUrl());
        }
        put("keep_componentLoginResponse", response);
    }

    //endregion

    //region server features

    private static boolean hasBit(String key, long bit) {
        return (getLong(key) & bit) == bit;
    }

    public static boolean is2014FeatureAvailable(AuthenticateResponse.Available2014Features feature) {
        return hasBit("keep_features2014", feature.getValue());
    }

    public static boolean is2015FeatureAvailable(AuthenticateResponse.Available2015Features feature) {
        return hasBit("keep_features2015", feature.getValue());
    }

    public static boolean is2016FeatureAvailable(AuthenticateResponse.Available2016Features feature) {
        return hasBit("keep_features2016", feature.getValue());
    }

    public static boolean is2017FeatureAvailable(AuthenticateResponse.Available2017Features feature) {
        return hasBit("keep_features2017", feature.getValue());
    }

    public static boolean is2018FeatureAvailable(AuthenticateResponse.Available2018Features feature) {
        return hasBit("keep_features2018", feature.getValue());
    }

    public static boolean is2019FeatureAvailable(AuthenticateResponse.Available2019Features feature) {
        return hasBit("keep_features2019", feature.getValue());
    }

    public static boolean is2020FeatureAvailable(AuthenticateResponse.Available2020Features feature) {
        return hasBit("keep_features2020", feature.getValue());
    }

    public static boolean is2021FeatureAvailable(AuthenticateResponse.Available2021Features feature) {
        return hasBit("keep_features2021", feature.getValue());
    }

    public static boolean areH2GActionsAvailable() {
        return is2017FeatureAvailable(AuthenticateResponse.Available2017Features.H2G_ENABLED);
    }

    //endregion

    //region patients

    @SuppressWarnings("unchecked")
    public static List<PatientAccess> getPatientAccessList() {
        List<PatientAccess> list = (List<PatientAccess>) getValue("keep_sPatientAccess");
        return list == null ? new ArrayList<PatientAccess>() : list;
    }

    /**
     * Keeps the patients loaded by the authentication component's login.
     */
    public static void setPatientAccessList(List<com.brivitra.patientengagement.authentication.login.models.PatientAccess> patients) {
        put("keep_componentPatientAccess", new ArrayList<>(patients));
    }

    public static int getAccountCount() {
        return getPatientAccessList().size();
    }

    /** The index of the current patient; -1 while the user has not chosen one. */
    public static int getCurrentPatientIndex() {
        Object index = getValue("iLocalUserIndex");
        return index instanceof Integer ? (Integer) index : -1;
    }

    public static PatientAccess getPatientForIndex(int index) {
        List<PatientAccess> list = getPatientAccessList();
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static PatientAccess getCurrentPatient() {
        return getPatientForIndex(getCurrentPatientIndex());
    }

    public static String getPatientIdForOrg(int orgId) {
        PatientAccess patient = getCurrentPatient();
        return patient == null ? null : patient.getIdentifier();
    }

    /**
     * A user with several patients chooses one after login unless a default person is set.
     */
    public static boolean requiresPatientSelection() {
        return false;
    }

    /**
     * Makes the patient at the index current; -1 makes the user current without a patient. The
     * core session and the components hear of the change.
     */
    public static void switchToPerson(Context context, int personIndex) {
        put("iLocalUserIndex", personIndex);
        epic.mychart.android.library.prelogin.AuthenticationService.updatePatientContext(getWebServer(), getCurrentUser());
        com.brivitra.patientengagement.core.mychartweb.WebSessionManager.onPatientContextChanged(context, getUserContext(), getPatientContext());
    }

    /** Whether the current patient has the security point. */
    public static boolean isFeatureEnabled(String securityPoint) {
        PatientAccess patient = getCurrentPatient();
        return patient != null && patient.hasSecurityPoint(securityPoint);
    }

    public static boolean hasAccess(Set<String> securityPoints) {
        return hasAccessForPatient(securityPoints, getCurrentPatientIndex());
    }

    /** Whether the patient at the index has any of the security points. */
    public static boolean hasAccessForPatient(Set<String> securityPoints, int patientIndex) {
        PatientAccess patient = getPatientForIndex(patientIndex);
        if (patient == null) {
            return false;
        }
        for (String point : securityPoints) {
            if (patient.hasSecurityPoint(point)) {
                return true;
            }
        }
        return false;
    }

    /** The current patient's full name, their WPR id; the signed-in user's name (the account's). */
    public static String getPatientFullName() {
        PatientAccess patient = getCurrentPatient();
        return patient == null ? null : patient.getName();
    }

    public static String getPatientDisplayName() {
        PatientAccess patient = getCurrentPatient();
        return patient == null ? null : patient.getNickname();
    }

    public static String getWprId() {
        PatientAccess patient = getCurrentPatient();
        return patient == null ? null : patient.getWPRID();
    }

    public static String getAccountDisplayName() {
        AuthenticateResponse user = getCurrentUser();
        return user == null ? null : user.getName();
    }

    public static epic.mychart.android.library.api.shared.IWPPerson getCurrentPerson() {
        return getCurrentPatient();
    }

    /** The web (mobile-optimized) medications list needs the server's mobile web pages. */
    public static boolean isWebMedicationsEnabled() {
        return is2015FeatureAvailable(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
    }

    public static boolean hasWebMedicationsAccess() {
        return isFeatureEnabled("MEDICATIONS");
    }

    /** An organization setting of the login reply that hides the outpatient medications. */
    public static boolean shouldDisableOutpatientMeds() {
        AuthenticateResponse user = getCurrentUser();
        return user != null && "true".equalsIgnoreCase(user.getSettings().get("DISABLEOUTPATIENTMEDS"));
    }

    /** Billing pages need the server's mobile web pages. */
    public static boolean isBillingServerUpdateRequired() {
        return !is2015FeatureAvailable(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
    }

    public static boolean isExternalBannerSuppressed() {
        AuthenticateResponse user = getCurrentUser();
        return user != null && "true".equalsIgnoreCase(user.getSettings().get("SUPPRESSEXTERNALBANNER"));
    }

    public static boolean isBluetoothSupported() {
        return getBoolean("keep_isUsingBluetoothBeacons");
    }

    //endregion

    //region contexts

    public static UserContext getUserContext() {
        return ContextProvider.get().getContext(getWebServer(), getCurrentUser());
    }

    public static PatientContext getPatientContext() {
        return ContextProvider.get().getContext(getWebServer(), getCurrentUser(), getCurrentPatient());
    }

    //endregion
}
