package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.continuingcare.ContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.education.EducationComponentAPI;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonComponentAPI;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;
import com.brivitra.patientengagement.medications.MedicationsComponentAPI;
import com.brivitra.patientengagement.messaging.MessagingComponentAPI;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mydocuments.MyDocumentsComponentAPI;
import com.brivitra.patientengagement.preventivecare.PreventiveCareComponentAPI;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;
import com.brivitra.patientengagement.questionnaires.QuestionnairesComponentAPI;
import com.brivitra.patientengagement.requests.RequestsComponentAPI;
import com.brivitra.patientengagement.shareeverywhere.ShareEverywhereComponentAPI;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;
import com.brivitra.patientengagement.upcomingorders.UpcomingOrdersComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.community.CommunityOrgStatus;
import epic.mychart.android.library.community.CommunityRefreshManager;
import epic.mychart.android.library.community.CommunityUpdateResponse;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.idletimer.IdleTimer;
import epic.mychart.android.library.idletimer.IdleTimeoutRegistry;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.DeepLinkMainActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.springboard.SpringboardBroadcastReceiver;
import epic.mychart.android.library.telemedicine.vidyo.VidyoHandlerMessageType;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.TestLibraryConfig;
import epic.mychart.android.library.utilities.AppVersionUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Instantiates the MyChart library.
 */
public class MyChartManager
{
    /**
     * Fixed app id, reported when the package is the stock package or when running as the test
     * library; isVanillaApp compares appId against it.
     */
    public static final String EPIC_MYCHART_APPID= "ExampleMyChart-Android";
    /**
     * Empty until setApplicationVariables runs in init; after that it holds either the package
     * name plus "-Android" or the fixed id.
     */
    private static String appId = "";
    /**
     * Set only by the static block, and true only when both native libraries loaded;
     * isVideoSupported also requires the device check.
     */
    private static boolean videoSupported = false;
    /**
     * Per-request-code override URLs, indexed by the int passed to getUrlForWebServices; setting
     * the server or the redirect URL clears them.
     */
    private static final List<String> homeUrls = new ArrayList<String>();
    /**
     * Instance flag that keeps a second init on the same object from adding another set of
     * lifecycle callbacks.
     */
    private boolean lifecycleCallbacksRegistered = false;
    /**
     * Never null, since setServerUrl stores "" for null; it is the last fallback of
     * getUrlForWebServices.
     */
    private static String serverUrl = "";
    /**
     * Never null; when non-empty it takes precedence over serverUrl in getUrlForWebServices.
     */
    private static String redirectToHomeUrl = "";
    private static WebServer organization;
    /**
     * Both labels keep their last non-empty value, because their setters ignore null or empty
     * input.
     */
    private static String loginIdLabel = "";
    private static String loginPasswordLabel = "";
    /**
     * Upper-cased branding key; it stays "" while the branding resource is blank.
     */
    private static String applicationKey = "";

    /**
     * Singleton set once by initialize(Application); a second call throws instead of replacing it.
     */
    protected static MyChartManager sMyChartManager;
	/**
	 * Set at the start of init; static branding helpers such as shouldEnableLogoutButton read
	 * resources through it, so they need init to have run.
	 */
	public static Context applicationContext;
    private Locale languageLocaleOverride;
    private Locale formatterLocaleOverride;
    /**
     * NaN doubles as "not computed yet"; getAppVersionAsDouble fills it on the first successful
     * parse.
     */
    private static Double appVersionAsDouble = Double.NaN;

    /**
     * Preference keys read from string resources in init; they are null before init.
     */
    public static String sPrefKeyCustomServer;

    public static String sPrefKeyPhoneBook;

    public static final String EPIC_PRIVACY_POLICY_URL = "https://www.vendor.example/about/privacypolicies#mobile-policy-patient";

    /**
     * Key scoped by package name, e.g. package "a.b" gives "a.b#screenshot"; onActivityCreated
     * reads it and setScreenshotEnabledInternal writes it.
     */
    private String getScreenshotPrefKey(Context context) {
        return context.getPackageName() + "#screenshot";
    }

    private String getNewLoginPrefKey(Context context) {
        return context.getPackageName() + "#neweloginpage";
    }

    private static boolean selfSubmittedApp;

    /**
     * Returns the in-memory value, which is loaded from preferences only when the first activity
     * of the process is created.
     */
    public boolean isScreenshotEnabledInternal() {
        return screenshotEnabled;
    }

    private boolean screenshotEnabled;
    private boolean screenshotApplied; // Track whether the screenshot option has been applied to any activity yet.

    public boolean shouldUseNewLogin(Context context) {
        return false;
    }

    public void setShouldUseNewLogin(Context context, boolean newValue) {
        // Uses its own preferences file and a package-scoped key; commit writes synchronously
        // before returning.
        SharedPreferences.Editor editor = context.getSharedPreferences("UseNewLoginPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean(getNewLoginPrefKey(context), newValue);
        editor.commit();
    }

    public void setFormatterLocaleOverrideInternal(Context context, Locale formatterLocaleOverride)
    {
        // Stores the override first and then reloads, so LocaleUtil picks up the new value.
        this.formatterLocaleOverride = formatterLocaleOverride;
        LocaleUtil.loadSettings(context);
    }

    public Locale getFormatterLocaleOverrideInternal()
    {
        return formatterLocaleOverride;
    }

    public void setLanguageLocaleOverrideInternal(Context context, Locale languageLocaleOverride)
    {
        this.languageLocaleOverride = languageLocaleOverride;
        LocaleUtil.loadSettings(context);
    }

    public Locale getLanguageLocaleOverrideInternal()
    {
        return languageLocaleOverride;
    }

    /**
     * Returns LocaleUtil's current locale rather than the override field, so the result reflects
     * the last loadSettings call.
     */
    public Locale getMyChartFormatterLocaleInternal()
    {
        return LocaleUtil.getLocale();
    }

    public Locale getMyChartLanguageLocaleInternal()
    {
        return LocaleUtil.getAppLocale();
    }

    public void setScreenshotEnabledInternal(Activity activity, boolean screenshotEnabled) {
        // The value is kept in memory, then persisted so the next process start picks it up in
        // onActivityCreated, then applied to this activity at once; other activities get it on
        // their next resume.
        this.screenshotEnabled = screenshotEnabled;
        PreferenceStore.putBoolean(getScreenshotPrefKey(activity),
                screenshotEnabled);
        BinaryUtil.applyScreenshotSetting(activity, screenshotEnabled);
    }


    public void setHandler(Handler mHandler)
    {
        // The handler is static, so the last caller wins for every instance; uninitialize clears
        // it only if the same handler is passed back.
        MyChartManager.handler = mHandler;
    }
    
    private static Handler handler;
    
    public void init(final Application application)
    {
    	// Stored first because the static branding helpers and resource lookups depend on it.
    	applicationContext = application.getApplicationContext();
        try
        {
            // One shared instance serves many of the keys below (bridging, appointment, deep link,
            // billing and others), so lookups for those keys return the same object.
            MyChartRefComponentAPI myChartRefComponentAPI = new MyChartRefComponentAPI();
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyChartRef, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ShareEverywhere, new ShareEverywhereComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.TestResults, new TestResultsComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ToDo, new ToDoComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HomePage, new HomePageComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.CareTeam, new CareTeamComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ContinuingCare, new ContinuingCareComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Medications, new MedicationsComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MedicationsBridging, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.QuestionnairesBridging, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Appointment, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.TrackMyHealth, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.TestResultDetail, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.ProblemList, new ProblemListComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Education, new EducationComponentAPI());
            // The authentication component gets the value of shouldUseNewLogin as it stands at
            // registration time.
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Authentication, new AuthenticationComponentAPI(shouldUseNewLogin(application)));
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HappeningSoon, new HappeningSoonComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HappyTogether, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HealthSummaryBridging, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.PreventiveCare, new PreventiveCareComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.MyDocuments, new MyDocumentsComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Questionnaires, new QuestionnairesComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Requests, new RequestsComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Application, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.DeepLinkManager, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.HappyTogetherOrgPopup, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.InfectionControl, new InfectionControlComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.UpcomingOrders, new UpcomingOrdersComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Messages, new MessagingComponentAPI());
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.NativeMessages, myChartRefComponentAPI);
            ComponentAPIProvider.getComponentAPIProvider().register(ComponentAPIKey.Billing, myChartRefComponentAPI);
        }
        catch(Exception ex)
        {
            // A failure here is only logged and init goes on, so every key after the failing
            // registration stays unregistered.
            ex.printStackTrace();
        }

        //Disables HTTP keepalive.
        System.setProperty("http.keepAlive", "false");

        // An instance of the public library API subclass marks the app as self-submitted; the
        // plain instance from initialize(Application) never does.
        selfSubmittedApp = this instanceof WPAPIMyChartLibrary;


        // Runs before setUserAgentPrefix below, which reads getAppId and so needs appId to be set.
        setApplicationVariables(application);
        // Preferences must be ready before the lifecycle callbacks read the saved screenshot
        // setting.
        PreferenceStore.initialize(application);
        IdleTimer.initialize(application);

        LocaleUtil.initialize(application);
        LocaleUtil.loadSettings(application, true);

        sPrefKeyCustomServer = application.getString(R.string.wp_key_preferences_custom_server);
        sPrefKeyPhoneBook = application.getString(R.string.wp_key_preferences_custom_phone_book);

        // Null when getAppointmentArrivalCallback is not overridden.
        AppointmentLocationManager.setArrivalHandler(createArrivalCallback());

        IntentFilter filter = new IntentFilter();
        filter.addAction("WPCampaigns.PatientCampaignsRefresh");
        filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        filter.addAction("epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED");
        // The springboard receiver listens only on the in-process local broadcast bus, for the
        // campaign refresh, community connection and care team reload actions.
        LocalBroadcastManager.getInstance(application).registerReceiver(springboardReceiver, filter);

        // Register broadcast receiver for updating community data
        IntentFilter singleCommunityUpdateFilter = new IntentFilter();
        singleCommunityUpdateFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_DATA_UPDATING");
        // Community refresh results arrive through this registration and are handled by
        // communityUpdateReceiver.
        LocalBroadcastManager.getInstance(application).registerReceiver(communityUpdateReceiver, singleCommunityUpdateFilter);
        
        UserAgentProvider.getInstance().setUserAgentPrefix(getAppId());

        if (!lifecycleCallbacksRegistered) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Only the first activity created in the process reads the saved setting;
                    // later ones rely on the in-memory value applied on resume.
                    if (!screenshotApplied) {
                        setScreenshotEnabledInternal(activity, PreferenceStore.getBoolean(getScreenshotPrefKey(activity), false));
                        screenshotApplied = true;
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {}

                @Override
                public void onActivityResumed(final Activity activity) {
                    // Held weakly so the manager does not keep the activity alive;
                    // getResumedActivity reads it back.
                    resumedActivity = new WeakReference<>(activity);
                    // Reapplied on every resume, so each activity follows the current in-memory
                    // setting.
                    BinaryUtil.applyScreenshotSetting(activity, isScreenshotEnabledInternal());
                    // Initialize the listener
                    WPAPIIdleTimer.IWPOnIdleTimeoutListener groundZeroListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
                        @Override
                        public void onIdleTimeout() {
                            // The listener captures this activity, so a timeout is handled against
                            // the activity that was resumed last.
                            BinaryUtil.handleIdleTimeout(activity, true, false);
                        }

                        @Override
                        public void onIdleTimeoutComplete() {
                            // do nothing
                        }
                    };
                    //Set the listener on the time out handler
                    IdleTimer.setListener(groundZeroListener);
                    // Register the listener if the idle timer has not expired
                    if (!IdleTimer.isExpired()) {
                        IdleTimeoutRegistry.register(groundZeroListener);
                    }

                    // The arrival receiver is registered only while an activity is in the
                    // foreground and is unregistered on pause. RECEIVER_NOT_EXPORTED, or before
                    // API 33 the app's signature permission, limits it to broadcasts from this app.
                    if (android.os.Build.VERSION.SDK_INT >= 33) {
                        activity.registerReceiver(arrivalReceiver, arrivalIntentFilter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        activity.registerReceiver(arrivalReceiver, arrivalIntentFilter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    IdleTimer.pause();
                    // unregisterReceiver throws IllegalArgumentException when the receiver is not
                    // registered with this activity; that case is ignored.
                    try { activity.unregisterReceiver(arrivalReceiver); } catch (IllegalArgumentException ignored) {}
                }

                @Override
                public void onActivityStopped(Activity activity) {}

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

                @Override
                public void onActivityDestroyed(Activity activity) {}
            });

            lifecycleCallbacksRegistered = true;
        }
    }

    /**
     * Static and weak; it is not cleared on pause, so it may point to an activity that is no
     * longer in front until that activity is collected.
     */
    private static WeakReference<Activity> resumedActivity;
    /**
     * Action the arrival receiver listens for, and only while an activity is resumed.
     */
    private static final IntentFilter arrivalIntentFilter = new IntentFilter("epic.mychart.android.library.location.ARRIVED");
    private static final BroadcastReceiver arrivalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context activity, final Intent incoming) {
            // Arrivals are ignored unless there is a logged-in session, a non-empty action and a
            // serialized appointment in the "appt" extra.
            if (!BinaryUtil.isLoggedIn())
                return;

            String action = incoming.getAction();
            if (StringHelper.isNullOrEmpty(action))
                return;

            String serializedAppt = incoming.getStringExtra("appt");
            if (StringHelper.isNullOrEmpty(serializedAppt))
                return;

            // The appointment is rebuilt from the serialized extra; its self-arrival mechanism
            // sets the beacon and user-initiated flags of the check-in intent, e.g.
            // BLUETOOTH_BEACONS gives true and false.
            MonitoredForArrivalAppointment appt = new MonitoredForArrivalAppointment(serializedAppt);
            WPAppointmentSelfArrivalMechanism mech = appt.getSelfArrivalMechanism();
            Intent outgoing = AppointmentLocationManager.createCheckInIntent(activity,
                    appt.getCsn(),
                    appt.getDisplayTime(),
                    appt.getPatient(),
                    (mech == WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS),
                    (mech == WPAppointmentSelfArrivalMechanism.USER_INITIATED),
                    true,
                    appt);
            // A null intent means there is no check-in screen to show, so nothing is started.
            if (outgoing == null)
                return;

            // The receiver was registered on the resumed activity, so the check-in screen is
            // started from that context.
            activity.startActivity(outgoing);
        }
    };

    /**
     * Returns null unless a subclass supplies a callback; the returned handler calls
     * getAppointmentArrivalCallback again at each arrival instead of keeping the first result, so
     * an override should return a callback every time.
     */
    private AppointmentLocationManager.ArrivalHandler createArrivalCallback() {
        WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback arrivalCallback = getAppointmentArrivalCallback();
        if(arrivalCallback == null) {
            return null;
        } else {
            return new AppointmentLocationManager.ArrivalHandler() {
                @Override
                public void onArrivalDetected(Context activity, MonitoredForArrivalAppointment monitoredAppointment) {
                    // Null appointments are dropped before reaching the callback.
                    if (monitoredAppointment != null) {
                        getAppointmentArrivalCallback().didArriveForMonitoredAppointment(activity, monitoredAppointment);
                    }
                }
            };
        }
    }

    protected WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback getAppointmentArrivalCallback() {
        // Hook for subclasses; the base class opts out of arrival handling by returning null.
        return null;
    }

    public static void initialize(Application application) throws Exception
    {
        if (sMyChartManager != null)
        {
            throw new Exception("The MyChart Library is already initialized");
        }
        
        // Assigned before init runs, so code reached from init can already call getMyChartManager.
        sMyChartManager = new MyChartManager();
        sMyChartManager.init(application);
    }
    
    public static MyChartManager getMyChartManager() throws Exception
    {
        if (sMyChartManager == null)
        {
            throw new Exception("You must initialize the MyChart Library.");
        }
        return sMyChartManager;
    }

    public static boolean shouldEnableLogoutButton() {
        // Apps that are not self-submitted always show logout; self-submitted apps follow the
        // branding boolean.
        return !isSelfSubmittedApp() || applicationContext.getResources().getBoolean(R.bool.Branding_Enable_Logout_Button);
    }

    public static boolean shouldHideToolBar() {
        // Only self-submitted apps can hide the toolbar, and only when the branding logo flag is
        // false.
        return isSelfSubmittedApp() && !applicationContext.getResources().getBoolean(R.bool.Branding_ShowEpicLogo);
    }

    public static String getPrivacyPolicyURL() {
        // Self-submitted apps get null; branded apps that are not self-submitted get the branding
        // resource; the stock app gets the built-in constant.
        if (isSelfSubmittedApp()) {
            return null;
        }
        if (isEpicSubmittedApp()) {
            return applicationContext.getResources().getString(R.string.Branding_Privacy_Policy_URL);
        }
        return EPIC_PRIVACY_POLICY_URL;
    }

    private static void clearHomeUrls() {
        homeUrls.clear();
    }

    private static void clearRedirectToHomeUrl() {
        // Clearing the redirect also clears the per-request URLs, which rank below it.
        redirectToHomeUrl = "";
        clearHomeUrls();
    }

    public static void setHomeUrls(List<String> urls) {
        // Replaces rather than merges: the old list is cleared first, and a null argument leaves
        // it empty.
        homeUrls.clear();
        if (urls != null) {
            homeUrls.addAll(urls);
        }
    }

    public static void setRedirectToHomeUrl(String redirectUrl) {
        // Null is stored as "" so readers can rely on isNullOrEmpty checks; any home URLs set
        // earlier are dropped.
        if (redirectUrl == null) {
            redirectToHomeUrl = "";
        } else {
            redirectToHomeUrl = redirectUrl;
        }
        clearHomeUrls();
    }

    public static String getRedirectToHomeUrl() {
        return redirectToHomeUrl;
    }

    public static void setServerUrl(String serverUrl) {
        if (serverUrl == null) {
            MyChartManager.serverUrl = "";
        } else {
            MyChartManager.serverUrl = serverUrl;
        }
        // Changing the server resets the redirect and the per-request URLs, so set the server
        // first, then the redirect, then the home URLs.
        clearRedirectToHomeUrl();
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setOrganization(WebServer organization) {
        MyChartManager.organization = organization;
    }

    public static WebServer getOrganization() {
        return organization;
    }

    public static void setLoginIdLabel(String idLabel) {
        if (!StringHelper.isNullOrEmpty(idLabel)) {
            loginIdLabel = idLabel;
        }
    }

    public static String getLoginIdLabel() {
        return loginIdLabel;
    }

    public static void setLoginPasswordLabel(String passwordLabel) {
        if (!StringHelper.isNullOrEmpty(passwordLabel)) {
            loginPasswordLabel = passwordLabel;
        }
    }

    public static String getLoginPasswordLabel() {
        return loginPasswordLabel;
    }
    
    public static String getUrlForWebServices()
    {
        // The redirect wins when non-empty: with server "s", redirect "" gives "s" and redirect
        // "r" gives "r".
        if(!StringHelper.isNullOrEmpty(redirectToHomeUrl))
        {
            return redirectToHomeUrl;
        }
        
        return serverUrl;
    }

    public static String getUrlForWebServices(int requestCode) {
        // The request code is used as a list index first. With home URLs ["", "u1"], code 1 gives
        // "u1"; code 0 hits the empty entry and falls through to the redirect, then the server;
        // code 5 is past the end and falls through too.
        if(homeUrls.size() > requestCode) {
            String url = homeUrls.get(requestCode);
            if(!StringHelper.isNullOrEmpty(url)) {
                return url;
            }
        }
        if(!StringHelper.isNullOrEmpty(redirectToHomeUrl)) {
            return redirectToHomeUrl;
        }
        return serverUrl;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        // Resolves the label through the resource id in the application info.
        return context.getString(ai.labelRes);
    }

    public static List<String> getHomeUrls()
    {
        // Returns the live static list, not a copy, so changes made by a caller affect later
        // lookups.
        return homeUrls;
    }

    public static Class<? extends Activity> getIdleTimeoutActivityClassInternal(){
        // Static entry that also works before initialization: if getMyChartManager throws, it
        // falls back to the authentication component's login class, then to LoginActivity.
        try {
            return getMyChartManager().getIdleTimeoutActivityClass();
        } catch (Exception e) {
            e.printStackTrace();
            IAuthenticationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            if (api != null) {
                return api.getClassForLogin();
            }
            return LoginActivity.class;
        }
    }

    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        IAuthenticationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (api != null) {
            return api.getClassForLogin();
        }
        return LoginActivity.class;
    }

    public static Intent getMainActivityIntentInternal(Context context) {
        // Defaults: show the home page if allowed, use the default overlay logic and pass no
        // proxy.
        return getMainActivityIntentInternal(context, true, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null);
    }

    public static Intent getMainActivityIntentInternal(Context context, IHomePageComponentAPI.HomepageOverlayType overlayType, IPEPerson proxy) {
        return getMainActivityIntentInternal(context, true, overlayType, proxy);
    }

    public static Intent getMainActivityIntentInternal(Context context, boolean showHomePageIfRequested, IHomePageComponentAPI.HomepageOverlayType overlayType, IPEPerson proxy) {
        try {
            // When the manager is not initialized, this falls back to a plain MainActivity intent.
            return getMyChartManager().getMainActivityIntent(context, showHomePageIfRequested, overlayType, proxy);
        } catch (Exception e) {
            e.printStackTrace();
            return new Intent(context, MainActivity.class);
        }
    }

    protected Intent getMainActivityIntent(Context context, boolean showHomePageIfRequested, IPEPerson proxy) {
        return getMainActivityIntent(context, showHomePageIfRequested, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, proxy);
    }

    protected Intent getMainActivityIntent(Context context, boolean showHomePageIfRequested, IHomePageComponentAPI.HomepageOverlayType overlayType, IPEPerson proxy) {
        // If a deep link is pending, we go into the {@link DeepLinkMainActivity} for further processing, don't show the Home Page.
        if (DeepLinkManager.hasPendingPushDeepLink()) {
            // A pending push deep link takes precedence over the home page, whatever the other
            // arguments are.
            return new Intent(context, DeepLinkMainActivity.class);
        }

        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // The user context is resolved from the current session's server and user; without one the
        // home page is skipped.
        UserContext userContext = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
        // The home page fragment needs all four conditions: the caller asked for it, the component
        // is registered, a session context exists, and access is ACCESS_ALLOWED. Anything else
        // gives MainActivity.
        if (showHomePageIfRequested && (homePageComponentAPI != null) && (userContext != null) && (homePageComponentAPI.hasAccessForHomePage(userContext) == ComponentAccessResult.ACCESS_ALLOWED)) {
            return ComponentActivity.createIntent(context, homePageComponentAPI.getHomePageFragment(userContext, overlayType, proxy));
        } else {
            return new Intent(context, MainActivity.class);
        }
    }
    
    public static boolean isVideoSupported()
    {
        return videoSupported && VidyoVisitActivity.isDeviceSupported();
    }

    public static int getVideoErrorMessage()
    {
        if (!videoSupported)
        {
            // 0 means no error message; a non-zero return is a string resource id.
            return R.string.wp_futureappointment_novideolibrarymsg;
        }
        return 0;
    }
    
    public void loginSuccessfulCallback()
    {
        // Each native callback in this group maps to one message type. Those without payload send
        // a null obj, and every message is dropped when no handler is set.
        sendMessageWithoutData(VidyoHandlerMessageType.LOGIN_SUCCESSFUL);
    }
    
    public void linkEndpointSuccessfulCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.LINKENDPOINT_SUCCESSFUL);
    }
    
    public void lostInternetCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.VIDYO_LOST_CONNECTION);
    }

    public void errorCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.VIDYO_ERROR);
    }
    
    public void kickedOutCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.VIDYO_KICKED_OUT);
    }
    
    public void singleParticipantCallback()
    {
        // Send an empty message, we don't need the text information
        sendMessageWithoutData(VidyoHandlerMessageType.SHOW_WAITINGROOM);

    }
    
    public void callStartedCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.CALL_STARTED);
    }
    
    public void callEndedCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.CALL_ENDED);
    }
    
    // Handlers for muting / unmuting video / audio
    public void muteVideoCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.MUTE_VIDEO);
    }
    
    public void unmuteVideoCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.UNMUTE_VIDEO);
    }
    
    public void muteAudioCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.MUTE_AUDIO);
    }
    
    public void unmuteAudioCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.UNMUTE_AUDIO);
    }

    /**
     * A callback used to tell the Video Visit activity that the server muted
     * video from a participant.
     * @param participantId The participant id.
     */
    public void serverMutedVideoCallback(String participantId)
    {
        // The participant id travels in the message obj.
        sendMessage(VidyoHandlerMessageType.SERVER_MUTED_VIDEO, participantId);
    }


    /**
     * A callback used to tell the Video Visit activity that the server muted
     * audio from a participant.
     * @param participantId The participant id.
     */
    public void serverMutedAudioCallback(String participantId)
    {
        sendMessage(VidyoHandlerMessageType.SERVER_MUTED_AUDIO, participantId);
    }

    /**
     * A callback used to tell the Video Visit activity to show the video.
     */
    public void participantsJoinedCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.SHOW_VIDEO);
    }

    public void logoutCallback()
    {
        sendMessageWithoutData(VidyoHandlerMessageType.LOGOUT);
    }
    
    /**
     * A callback that is called from the native layer to switch cameras when needed.
     * @param cameraId The selected camera id.
     */
    public void cameraSwitchCallback(String cameraId)
    {
        sendMessage(VidyoHandlerMessageType.SWITCH_CAMERA, cameraId);
    }
    
    /**
     * A callback that sends a message box text to the handler.
     * @param text The message text to display
     */
    public void messageBox(final String text)
    {
        if (handler != null)
        {
            Bundle argsBundle = new Bundle();
            // Unlike sendMessage, the text goes in a data bundle under "text", not in obj.
            argsBundle.putString("text", text);

            Message msg = Message.obtain();
            msg.what = VidyoHandlerMessageType.MSG_BOX.getValue();
            msg.setData(argsBundle);
            msg.setTarget(handler);
            msg.sendToTarget();
        }
    }
    
    public boolean initialize(final String libraryVersion, final Activity activity)
    {
        // A zero handle from construct counts as failure; the handle is stored in nativeHandle.
        nativeHandle = construct(libraryVersion, getFilesDirPath(activity), activity);
        return (nativeHandle != 0);
    }
    
    private String getFilesDirPath(Context context) 
    {
        File file = context.getFilesDir();

        if (file != null) 
        {
            // Adds a trailing separator to the files directory path; the result is null when the
            // directory cannot be obtained.
            return file.toString() + File.separator;
        } 

        return null;
    }
    
    public void uninitialize(Handler binderHandler)
    {
        // Native resources are released first, whatever handler is passed.
        dispose();
        
        // Only the handler that is still current is cleared, so a newer handler set by another
        // caller survives.
        if (handler == binderHandler)
        {
            handler = null;
        }
    }
    
    private void sendMessage(VidyoHandlerMessageType what, Object arg)
    {
        if (handler != null)
        {
            // Messages come from the shared pool and go to the static handler, with the payload in
            // obj.
            Message m = Message.obtain();
            m.setTarget(handler);
            m.what = what.getValue();
            m.obj = arg;
            m.sendToTarget();
        }
    }
    
    private void sendMessageWithoutData(VidyoHandlerMessageType what)
    {
        sendMessage(what, null);
    }
    
    public static String getAppId() {
        // The test library always reports the fixed id, whatever the package name.
        if (TestLibraryConfig.isTestLibrary()) {
            return MyChartManager.EPIC_MYCHART_APPID;
        }

        return appId;
    }

    public static void setApplicationVariables(Context context) {
        String contextPackageName = context.getPackageName();

        // E.g. package "com.example.app" gives "com.example.app-Android"; the stock package gives
        // the fixed id.
        if (contextPackageName.equals("epic.mychart.android")) {
            MyChartManager.appId = EPIC_MYCHART_APPID;
        } else {
            MyChartManager.appId = contextPackageName + "-Android";
        }

        String appKey = context.getResources().getString(R.string.Branding_MenuApplicationKey);


        // A blank key leaves applicationKey unchanged.
        if (!StringUtils.isNullOrWhiteSpace(appKey) ) {
            applicationKey = appKey.toUpperCase();
        } 
    }

    public static boolean isSelfSubmittedApp() {
        return selfSubmittedApp;
    }

    public static boolean isEpicSubmittedApp() {
        // True only for an app whose appId is not the fixed id and that was not built as
        // self-submitted.
        return !isSelfSubmittedApp() && !isVanillaApp();
    }

    public static boolean isBrandedApp() {
        return !isVanillaApp();
    }

    public static boolean isVanillaApp() {
        // Compares the stored appId field, not getAppId, so the test-library override does not
        // affect it.
        return EPIC_MYCHART_APPID.equals(appId);
    }

    public static String getApplicationKey(){
        return applicationKey;
    }

    public static Intent getLaunchIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        // PackageManager returns null when the package has no launcher activity.
        return pm.getLaunchIntentForPackage(context.getPackageName());
    }
    public static boolean isValidVersion(String branded) {
        // -1 marks "not a plain decimal": unparseable or negative strings take the piece-by-piece
        // path.
        double doubleBranded = -1;
        try {
            doubleBranded = Double.parseDouble(branded);
        } catch (NumberFormatException ignore) {}

        if(doubleBranded < 0) {
            // E.g. "3.2.7" fails to parse as a double, so it is compared piece by piece with the
            // app version.
            return compareByPieces(AppVersionUtil.getAppVersion(), branded) >= 0;
        }

        // E.g. "3.2" parses to 3.2 and is compared with the app version as a double; a NaN app
        // version makes this false.
        return getAppVersionAsDouble() >= doubleBranded;
    }

    public static double getAppVersionAsDouble() {
        if (Double.isNaN(appVersionAsDouble)) {
            // A "0" version returns NaN without caching it, so the check runs again on the next
            // call.
            if (AppVersionUtil.getAppVersion().equals("0")) {
                return Double.NaN;
            }
            String appVersion = AppVersionUtil.getAppVersion();
            // Split the string into major, minor and revision versions. Pad the revision
            // with zeros so that it parses as a fixed number of decimals.
            String[] parts = appVersion.split("\\.");
            if (parts.length == 0) {
                return Double.NaN;
            }

            String major = parts[0];
            String minor = "";
            if (parts.length > 1) {
                minor = parts[1];
                if (parts.length > 2) {
                    String revision = parts[2];
                    // The revision is left-padded to 10 digits and appended to minor, so "3.2.7"
                    // gives "3." + "2" + "0000000007" and parses as 3.20000000007.
                    minor = minor + padWithZeros(revision, 10);
                }
            }

            StringBuilder builder = new StringBuilder();
            builder.append(major);
            builder.append(".");
            // With a single part, e.g. "3", this builds "3.", which parses as 3.0.
            builder.append(minor);

            try {
                appVersionAsDouble = Double.parseDouble(builder.toString());
            } catch (NumberFormatException e) {
                // A failed parse leaves NaN cached, so the parse is tried again on the next call.
                appVersionAsDouble = Double.NaN;
            }
        }

        return appVersionAsDouble;
    }

    /**
     * Pads the string with leading zeros.
     * @param pad    The string to pad.
     * @param maxPad The length to pad the string to.
     * @return The padded string.
     */
    private static String padWithZeros(String pad, int maxPad) {
        String padded = "";
        int padLen = pad.length();
        // E.g. ("7", 3) gives "007"; strings already at or past maxPad come back unchanged.
        if (padLen < maxPad) {
            for (int i = 0; i < maxPad - padLen; i++) {
                padded = padded + "0";
            }
        }

        return padded + pad;
    }

    public static int compareByPieces(String base, String branded)
    {
        // If one of the inputs is null, treat it as an empty string.
        if (base == null)
        {
            base = "";
        }

        if (branded == null)
        {
            branded = "";
        }

        // Split up each string by their major, minor, and revision versions
        String[] baseVersions = base.split("\\.");
        String[] brandedVersions = branded.split("\\.");

        // Iterate through each split by the major, minor, and maybe revision
        for (int i = 0; i < baseVersions.length; i++)
        {
            // If the brandedVersions is shorter, it's an older version
            if (brandedVersions.length < i + 1)
            {
                // E.g. base "1.2.3" against branded "1.2" returns 1 at the third piece.
                return 1;
            }

            // Strip out any possible characters to catch the numbers
            String major = StringHelper.stripNonDigits(baseVersions[i]);
            // This piece and the one above come from the same position, this one from branded and
            // the one above from base.
            String minor = StringHelper.stripNonDigits(brandedVersions[i]);

            //
            // Parse out the major, minor, and revision versions.
            // Stripping the acceptable characters will result in just the version
            // number, so parse those as integers.  If not a numeric version, this will
            // throw an exception.
            //
            int baseVal = Integer.parseInt(major);
            int brandedVal = Integer.parseInt(minor);

            // Compare these versions
            if (baseVal < brandedVal)
            {
                // E.g. "1.9" against "1.10" gives -1, because 9 < 10: pieces compare as integers,
                // not as strings.
                return -1;
            }
            else if (baseVal > brandedVal)
            {
                return 1;
            }
        }

        if (baseVersions.length < brandedVersions.length)
        {
            // All shared pieces are equal but branded has more, e.g. "1.2" against "1.2.0", which
            // gives -1.
            return -1;
        }

        return 0;
    }

    private final BroadcastReceiver springboardReceiver = new SpringboardBroadcastReceiver();

    private final BroadcastReceiver communityUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The bundle carries a success flag and, on success, the serializable response.
            Bundle bundle = intent.getBundleExtra("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_RESPONSE");

            //When the update did not succeed
            if(!bundle.getBoolean("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_STATUS")) {
                // On failure every org still marked refreshing is unmarked, and the refresh state
                // is reset to -1 with code "-1", the same reset as at the end of a finished pass.
                List<String> refreshingOrgIdList = CommunityUtil.getRefreshingOrgIds(context);
                for (String orgId : refreshingOrgIdList) {
                    CommunityUtil.setOrgRefreshing(context, false, orgId, "");
                }
                CommunityRefreshManager.getInstance().setRefreshState(context, -1);
                CommunityRefreshManager.getInstance().setRefreshStateCode("-1");
                return;
            }

            CommunityUpdateResponse response = (CommunityUpdateResponse) bundle.getSerializable("epic.mychart.android.library.utilities.ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE");
            StringBuilder orgIdList = new StringBuilder();
            StringBuilder failedOrgIdList = new StringBuilder();
            int loadingCount = 0;
            int errorCount = 0;
            // Set when an error status arrives for an org that is not in the refreshing list; it
            // suppresses the result message below.
            boolean duplicateFederationId = false;
            String federationIdList = CommunityUtil.getPreferencesName();
            final SharedPreferences sharedPreferences = context.getSharedPreferences(federationIdList, Context.MODE_PRIVATE);
            // The provider and stored org entry end up holding the values of the last org with
            // status 1.
            String exactProvider = "";
            String eachOrg = "";

            // Snapshot taken before the loop; marks made inside the loop do not change it.
            List<String> refreshingOrgIdList = CommunityUtil.getRefreshingOrgIds(context);

            if(response != null) {
                for (CommunityOrgStatus orgRefreshingStatus : response.getOrgStatuses()) {
                    // Status 1 adds the display name to the success list and -1 counts an error
                    // and adds it to the failed list; both unmark the org. Status 0 counts a
                    // loading org and marks it refreshing if it is not marked yet.
                    if (orgRefreshingStatus.getStatus() == 1) {
                        eachOrg = sharedPreferences.getString(orgRefreshingStatus.getOrgId(), "");
                        exactProvider = orgRefreshingStatus.getProviderName();
                        CommunityUtil.setOrgRefreshing(context, false, orgRefreshingStatus.getOrgId(), "");

                        orgIdList.append(orgRefreshingStatus.getDisplayName());
                        orgIdList.append(",");
                    } else if (orgRefreshingStatus.getStatus() == -1) {
                        errorCount += 1;
                        if (!refreshingOrgIdList.contains(orgRefreshingStatus.getOrgId())) {
                            duplicateFederationId = true;
                        }
                        CommunityUtil.setOrgRefreshing(context, false, orgRefreshingStatus.getOrgId(), "");
                        failedOrgIdList.append(orgRefreshingStatus.getDisplayName());
                        failedOrgIdList.append(",");
                    } else if (orgRefreshingStatus.getStatus() == 0) {
                        loadingCount += 1;

                        if (!refreshingOrgIdList.contains(orgRefreshingStatus.getOrgId())) {
                            CommunityUtil.setOrgRefreshing(context, true, orgRefreshingStatus.getOrgId(), "");
                        }
                    }
                }
            }

            //Update the refresh status when receiving the message.
            if (errorCount > 0){
                // Error outranks loading, and loading outranks normal: one error and two loading
                // orgs give ERROR.
                CommunityUtil.setRefreshStatus(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.ERROR);
            }else if(loadingCount > 0) {
                CommunityUtil.setRefreshStatus(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.LOADING);
            }else {
                CommunityUtil.setRefreshStatus(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
            }

            if(orgIdList.length() > 0) {
                // Drops the trailing comma, e.g. "A,B," becomes "A,B".
                orgIdList.deleteCharAt(orgIdList.length() - 1);
            }

            if(failedOrgIdList.length() > 0) {
                failedOrgIdList.deleteCharAt(failedOrgIdList.length() - 1);
            }

            if(!duplicateFederationId) {
                // if the app is not in the foreground, send notifications
                if (MyChartManager.isAppInForeground()) {
                    // With the app in front, the result shows inside the app; otherwise a
                    // notification carries the current user, the patient nickname, and the last
                    // successful org's provider and stored entry.
                    CommunityUtil.showUpdateResult(context,orgIdList.toString(),failedOrgIdList.toString());
                } else {
                    NotificationUtil.showCommunityUpdateNotification(context, AppSession.getCurrentUser(), orgIdList.toString(),failedOrgIdList.toString(), AppSession.getCurrentPatient().getNickname(), exactProvider, eachOrg);
                }
            }

            // Re-reads the refreshing list after the loop's updates. If any org is still
            // refreshing, another refresh starts 5 seconds (5*1000 ms) later on the current
            // thread's looper; otherwise the state is reset.
            if(CommunityUtil.getRefreshingOrgIds(context).size() > 0){
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommunityRefreshManager.getInstance().setRefreshState(context, 0);
                        CommunityRefreshManager.startRefresh(context);

                    }
                }, 5*1000L);
            } else {
                CommunityRefreshManager.getInstance().setRefreshState(context, -1);
                CommunityRefreshManager.getInstance().setRefreshStateCode("-1");
            }

        }
    };

    /** The activity the user last saw in front (the lifecycle callbacks keep it), or null. */
    public static Activity getResumedActivity() {
        // Null before any resume and after the activity has been collected.
        return resumedActivity == null ? null : resumedActivity.get();
    }

    public static boolean isAppInForeground() {
        // True when the process lifecycle is STARTED or RESUMED, meaning some activity is visible.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * Set by initialize(String, Activity) from the native construct call.
     */
    private long nativeHandle;
    
    /**
     * Bindings into the libraries loaded by the static block; if that load failed, calling them
     * throws UnsatisfiedLinkError.
     */
    public native long construct(final String libraryVersion, final String filesDir, final Activity activity);
    public native void dispose();
    public native void login(final String vidyoId, final String accountInfo, final String targetUrl);
    public native void signoff();
    public native void render();
    public native void renderRelease();
    public native void toggleCamera();
    public native void sendToggleCameraEvent();
    public native void resize(final int width, final int height);
    public native void muteMicrophone(final boolean mute);
    public native void muteSpeakers(final boolean mute);
    public native void muteCamera(final boolean mute);
    public native void setCameraDevice(final int index);
    public native void touchEvent(final int actionMessage, final int actionSubMessage, final int x, final int y);
    public native void setPreviewModeOn(final boolean previewModeOn);
    public native void setOrientation(final int orientation);
    public native void disableAllVideoStreams();
    public native void enableAllVideoStreams();

    static
    {
        try
        {
            // Both libraries must load for video to count as supported. A failure of either leaves
            // videoSupported false, and the error is caught so the class still loads.
            System.loadLibrary("VidyoClientApp");
            System.loadLibrary("ndkVidyoClient");
            videoSupported = true;
        }
        catch (UnsatisfiedLinkError error)
        {
            videoSupported = false;
        }
        catch (Exception ex)
        {
            videoSupported = false;
        }
    }
}
