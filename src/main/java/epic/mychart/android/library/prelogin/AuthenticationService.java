package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.LocationSettingsChecker;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthRequest;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuthenticateRequest;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.ThemeLoader;
import epic.mychart.android.library.pushnotifications.PushDetails;
import epic.mychart.android.library.pushnotifications.PushDetailsService;
import epic.mychart.android.library.pushnotifications.PushNotificationManager;
import epic.mychart.android.library.idletimer.IdleTimer;
import epic.mychart.android.library.timers.SessionTimer;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.AppLogger;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.TaskCallback;
import epic.mychart.android.library.utilities.TestLibraryConfig;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.XmlBuilder;
import epic.mychart.android.library.webapp.WebSessionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A service which handles authenticating users.
 */
public final class AuthenticationService {
    //region PreloginStage Receiver Declarations

    private static BroadcastReceiver passwordChangeReceiver;
    private static BroadcastReceiver twoFactorReceiver;
    private static BroadcastReceiver termsConditionsReceiver;
    /**
     * Intent extra key under which buildLoginResultIntent stores LoginResult.name() and
     * getLoginResultFromIntent reads it back, so both sides must use this same constant.
     */
    private static final String KEY_LOGIN_RESULT = "epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT";

    /**
     * LoginResult enum defines the result of running various login tasks.
     */
    public enum LoginResult {
        Success {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.Success;
            }
        },
        Failed {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertloginfailed);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.Failed;
            }
        },
        PasswordExpired {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.PasswordExpired;
            }
        },
        LoginInactive {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertlogininactive);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.LoginInactive;
            }
        },
        LoginDeleted {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_login_deleted_error);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.LoginDeleted;
            }
        },
        LoginExpired {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_login_expired_error);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.LoginExpired;
            }
        },
        UnauthorizedWebsite {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.UnauthorizedWebsite;
            }
        },
        NonHomeAccess {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.NonHomeAccess;
            }
        },
        ReHomeOrMergeInProgress {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.ReHomeOrMergeInProgress;
            }
        },
        RemotelyAuthorized {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RemotelyAuthorized;
            }
        },
        RemoteAuthorizationFailed {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RemoteAuthorizationFailed;
            }
        },
        RemoteProxyLogin {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RemoteProxyLogin;
            }
        },
        RemoteProxySelfLogin {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RemoteProxySelfLogin;
            }
        },
        PointerMisMatch {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.PointerMisMatch;
            }
        },
        ProxyOnly {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_proxy_account_only_error);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.ProxyOnly;
            }
        },
        MaxAttemptsExceeded {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_maximum_attampts_exceeded_error);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.MaxAttemptsExceeded;
            }
        },
        RedirectToHome {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.RedirectToHome;
            }
        },
        LoginServerError {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_generic_alert_servererror);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.LoginServerError;
            }
        },
        AppVersionTooLow {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_customersetminversionerror);
            }

            @Override
            public String getErrorTitle(Context context) {
                return context.getString(R.string.wp_login_phonebookminversiontitle);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.AppVersionTooLow;
            }
        },
        SecondaryLoginUnknownError {
            @Override
            public String getErrorMessage(Context context) {
                return SecondaryLoginInvalidAuthToken.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginUnknownError;
            }
        },
        SecondaryLoginInvalidAuthToken {
            @Override
            public String getErrorMessage(Context context) {
                // The message depends on the secondary login method stored in LoginSession. It is
                // read when the message is built, so it must still be set at that point.
                switch (LoginSession.getSecondaryLoginMethod()) {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alert_passcode_error);
                    case BIOMETRIC:
                        return context.getString(R.string.wp_login_alert_biometric_error);
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginInvalidAuthToken;
            }
        },
        SecondaryLoginPasswordChanged {
            @Override
            public String getErrorMessage(Context context) {
                switch (LoginSession.getSecondaryLoginMethod()) {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alertpasswordchanged_passcode,
                                MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    case BIOMETRIC:
                        return context.getString(R.string.wp_login_alertpasswordchanged_biometric,
                                MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginPasswordChanged;
            }
        },
        SecondaryLoginDeviceInActive {
            @Override
            public String getErrorMessage(Context context) {
                // Shares the unknown-error text, which in turn shares the invalid-token text, so
                // all three follow the same passcode or biometric wording.
                return SecondaryLoginUnknownError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginDeviceInActive;
            }
        },
        SecondaryLoginDeviceNotFound {
            @Override
            public String getErrorMessage(Context context) {
                return SecondaryLoginUnknownError.getErrorMessage(context);
            }

            @Override
            public LoginStatus getNewStatus() {
                return LoginStatus.SecondaryLoginDeviceNotFound;
            }
        },
        ServerOverload {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_server_overload);
            }
        },
        NoPatientAccess {
            @Override
            public String getErrorMessage(Context context) {
                return CustomStrings.getString(context, CustomStrings.StringType.NO_PATIENT_ACCESS);
            }
        },
        ReadOnlyServer {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertreadonly);
            }
        },
        SecurityException {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_generic_badsecurityerror);
            }
        },
        UserCanceled {
            @Override
            public String getErrorMessage(Context context) {
                // An empty message marks outcomes the caller shows no alert text for.
                return "";
            }
        },
        PatientsLoadFailed {
            @Override
            public String getErrorMessage(Context context) {
                return LoginServerError.getErrorMessage(context);
            }
        },
        TermsConditionsDeclined {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        TermsConditionsLoadFailed {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_termsconditions_couldnotload);
            }
        },
        LibraryExpired {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectPasscode {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectPasscodeDisabled {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectBiometricDisabled {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectBiometric {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginPasswordExpired {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin,
                MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        },
        MaxAttemptsExceededCanResetPassword {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_canresetpassword);
            }
        },
        MaxAttemptsExceededCannotResetPassword {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_cannotresetpassword,
                        MyChartManager.getLoginPasswordLabel());
            }
        },
        IncorrectPasswordCannotResetPassword {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_wrong_password_cannotresetpassword,
                        MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        };

        /**
         * Gets a user-friendly error title.
         * @param context the context
         * @return the error title
         */
        public String getErrorTitle(Context context) {
            // Only AppVersionTooLow overrides this, so every other result has an empty title.
            return "";
        }

        /**
         * Gets a user-friendly error message.
         * @param context the context
         * @return the error message
         */
        public abstract String getErrorMessage(Context context);

        /**
         * Gets the correlating login status for this result authenticated from new auth integration.
         * @return the correlating login status
         */
        public LoginStatus getNewStatus() {
            // Only the constants that override this map to a login status. The rest keep null, and
            // fromNewAuth can never return them.
            return null;
        }

        /**
         * Gets a login result for the given new authentication login status.
         * @param newStatus the new auth integration login status
         * @return the correlating login result
         */
        public static LoginResult fromNewAuth(@NonNull LoginStatus newStatus) {
            // Linear scan in declaration order, so the first constant whose getNewStatus() matches
            // wins. Constants that keep the default null are never matched for a non-null status.
            for (LoginResult result : values()) {
                if (result.getNewStatus() == newStatus) {
                    return result;
                }
            }
            // Any status with no matching constant becomes a generic Failed instead of null, so
            // callers always get a usable result.
            return LoginResult.Failed;
        }
    }

    public interface AuthenticateCallback {
        void onSucceeded();
        void onFailed(LoginResult result);
    }

    public interface PatientAccessCallback {
        void onSucceeded();
        void onFailed(LoginResult result);
    }

    public interface PushDetailsCallback {
        void onPushDetailsReady(String reg);
    }

    interface TermsConditionsCallback {
        void onTermsLoaded(TermsConditions terms);
        void onFailed();
    }

    interface TermsAcceptCallback {
        void onSucceeded();
        void onFailed();
    }

    interface SecondaryLoginListener {
        void onLoginSucceeded();
        void onLoginFailed(LoginResult errorType);
    }

    public interface LoginActivityHost {
        @Deprecated
        default Context getContext() {
            if (getFragment() != null) {
                return getFragment().getContext();
            } else {
                return getFragmentActivity();
            }
        }
        FragmentActivity getFragmentActivity();
        Fragment getFragment();
        void startActivityForResult(Intent intent, int requestCode);
        void onActivityResult(int requestCode, int resultCode, Intent intent);
    }

    /**
     * Resets the session state once the login workflow has finished.
     * @param context Local context.
     */
    public static void clearLoginSession(Context context) {
        // Order matters: the session token is read for the web state clear before the response is
        // marked complete and the timers are reset.
        LocationSettingsChecker.check(context, false, null);
        WebSessionState.clear(context, AppSession.getSessionToken());
        AppSession.getCurrentUser().setLoginComplete(true);
        WebSessionManager.onUserLogInSetUpSession(context, AppSession.getUserContext(), AppSession.getPatientContext());
        IdleTimer.reset();
        SessionTimer.clearTimers();
    }

    /**
     * Retrieves the branding configuration from the server before running the login flow.
     * @param context  Local context.
     */
    private static void fetchBrandingConfiguration(final Context context) {
        String websiteName = AppSession.getCurrentUser().getWebsiteName();

        // With no website name, branding is skipped and setup continues with the patient context.
        if (StringUtils.isNullOrWhiteSpace(websiteName)) {
            AuthenticationService.refreshPatientContext(context);
        } else if (AppSession.getWebServer().getBrandingConfiguration() != null
                && AppSession.getWebServer().getBrandingConfiguration().isLoaded()) {
            // Branding is already available, so skip the lookup.
            AuthenticationService.refreshPatientContext(context);
        } else {
            boolean shouldUseBrandingLookup = AppSession.is2020FeatureAvailable(
                    AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP);
            ThemeLoader.loadBranding(websiteName, shouldUseBrandingLookup, LocaleUtil.getLocaleTag(),
                    new ThemeLoader.BrandingCallback() {
                        @Override
                        public void onBrandingLoaded(MyChartBrandingConfiguration brandingConfiguration) {
                            AppSession.getWebServer().setBrandingConfiguration(brandingConfiguration);
                            AuthenticationService.refreshPatientContext(context);
                        }

                        @Override
                        public void onBrandingFailed() {
                            // A branding failure ends the ref tasks with complete set to false and
                            // does not refresh the patient context.
                            AuthenticationService.sendRefTasksFailed(context);
                        }
                    });
        }
    }

    /**
     * Fetches the branding configuration, then continues with the remaining startup tasks.
     */
    public static void initializeBranding(Context context) {
        fetchBrandingConfiguration(context);
    }

    /**
     * Sends a local broadcast indicating that the MyChartRef tasks finished successfully.
     * @param context the context
     */
    private static void sendRefTasksFinished(Context context) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        Intent broadcastIntent = new Intent();
        // Success and failure use the same action and differ only in the boolean extra.
        broadcastIntent.setAction("mychartRefTasksFinished");
        broadcastIntent.putExtra("mychartRefTasksComplete", true);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private static void loadOrganization(final Context context) {
        String orgId = AppSession.getWebServer().getOrgId();
        CustomAsyncTask task = new CustomAsyncTask(new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                loadPushDetailsThenNotify(context);
            }

            @Override
            public void onError(HttpResponse response) {
                sendRefTasksFailed(context);
            }
        });
        task.executeLoadOrganization(orgId);
    }

    /**
     * Sends a local broadcast indicating that the MyChartRef tasks failed.
     * @param context the current context
     */
    private static void sendRefTasksFailed(Context context) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("mychartRefTasksFinished");
        broadcastIntent.putExtra("mychartRefTasksComplete", false);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Ensures the patient context has the organization and selected user set.
     */
    private static void refreshPatientContext(final Context context) {
        if (AppSession.getWebServer() != null) {
            // The return value is not used.
            AppSession.getWebServer().isLoadHomepageMenus();
        }

        IPEOrganization org = ContextProvider.get().getContext().getOrganization();
        // Assumes the context already has at least one user. get(0) throws on an empty list.
        IPEUser user = ContextProvider.get().getContext().getUsers().get(0);
        ContextProvider.get().getContext(org, user);

        // Ref tasks finish only after the organization loads and push details are fetched, or fail
        // through sendRefTasksFailed.
        loadOrganization(context);
    }

    /**
     * Startup was successful. Fetch push notification data from server then notify that ref is done.
     * @param context the context
     */
    private static void loadPushDetailsThenNotify(final Context context) {
        fetchPushNotificationDetails(new PushDetailsCallback() {
            @Override
            public void onPushDetailsReady(String reg) {
                sendRefTasksFinished(context);
            }
        });
    }

    /**
     * Returns a LoginResult enum value parsed from the intent.
     *
     * @param data Intent returned from the login activity.
     * @return LoginResult enum value extracted from the intent.
     */
    @NonNull
    public static LoginResult getLoginResultFromIntent(@Nullable Intent data) {
        if (data == null) {
            return LoginResult.UserCanceled;
        }

        String loginResultString = data.getStringExtra(KEY_LOGIN_RESULT);
        // A missing or empty extra is read as a cancel, not a failure.
        if (StringHelper.isEmpty(loginResultString)) {  // Login was canceled
            return LoginResult.UserCanceled;
        }

        // Names are compared exactly against LoginResult.name(), the same form
        // buildLoginResultIntent writes.
        for (LoginResult enumVal : LoginResult.values()) {
            if (enumVal.name().equals(loginResultString)) {
                return enumVal;
            }
        }

        // The previous login activity returned an invalid result. Just treat it as if the user canceled
        return LoginResult.UserCanceled;
    }

    /**
     * Launches the terms and conditions screen if necessary, or loads the home page menus if not.
     * @param context Local context.
     */
    private static void startTermsConditions(final Context context, final LoginActivityHost host, final int requestCode,
                                             final boolean jumpedToBrandedWorkflow) {
        if (LoginSession.isTermsConditionsPending()) {
            Intent intent = new Intent(context, TermsConditionsActivity.class);
            IntentFilter filter = new IntentFilter();
            filter.addAction("termsConditionsFinished");
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

            // Any receiver left from an earlier, unfinished workflow is removed first, so only one
            // terms receiver listens at a time.
            if (termsConditionsReceiver != null) {
                localBroadcastManager.unregisterReceiver(termsConditionsReceiver);
            }

            termsConditionsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra counts as not complete, and loadMenusAndFinish then returns
                    // without reporting any result.
                    boolean workflowComplete = intent.getBooleanExtra("termsConditionsWorkflowComplete",
                            false);
                    loadMenusAndFinish(context, workflowComplete, host, requestCode, jumpedToBrandedWorkflow);
                    // Unregisters itself after handling, so one broadcast completes the step once.
                    localBroadcastManager.unregisterReceiver(this);
                }
            };

            localBroadcastManager.registerReceiver(termsConditionsReceiver, filter);

            host.startActivityForResult(intent, requestCode);
        } else {
            // With no terms pending, push details are fetched first and the flow is then treated
            // as completed.
            fetchPushNotificationDetails(new PushDetailsCallback() {
                @Override
                public void onPushDetailsReady(String reg) {
                    loadMenusAndFinish(context, true, host, requestCode, jumpedToBrandedWorkflow);
                }
            });
        }
    }

    /**
     * Launch the password change dialog if necessary and finish the login workflow
     */
    private static void continueLoginWorkflow(final Context context, Boolean shouldContinue, final LoginActivityHost host,
                                              final int requestCode, final boolean jumpedToBrandedWorkflow) {
        // A null Boolean would throw here on unboxing. False stops the workflow and reports no
        // result.
        if (shouldContinue) {
            if (isPasswordExpiredWithServices()) {
                launchPasswordChange(context, host, requestCode, jumpedToBrandedWorkflow);
            } else {
                checkPatientAccesses(new PatientAccessCallback() {
                    @Override
                    public void onSucceeded() {
                        startTermsConditions(context, host, requestCode, jumpedToBrandedWorkflow);
                    }

                    @Override
                    public void onFailed(LoginResult result) {
                        finishWithResult(host, result, requestCode);
                    }
                });
            }
        }
    }

    /**
     * Starts a login without the client continuation flag.
     *
     * @param host                  Activity host.
     * @param username              Username to log into.
     * @param password              Password to log in with.
     * @param changePassword        Passed along to the login task as the changed login flag.
     * @param webServer             Target web server to log into.
     * @param jumpToBrandedWorkflow Whether or not to hop straight to the branded login flow.
     * @param method                Secondary login type to use to log in with.
     * @param requestCode           Request code used by StartActivityForResult.
     * @return The Async task which handles the login process.
     */
    private static AsyncTask startLogin(final LoginActivityHost host, String username, String password, boolean changePassword,
                                        WebServer webServer, boolean jumpToBrandedWorkflow,
                                        LoginActivity.SecondaryLoginMethod method, int requestCode) {
        return startLoginTask(host, username, password, changePassword, webServer,
                jumpToBrandedWorkflow, method, requestCode, false);
    }

    /**
     * Runs after the server accepted the login. Saves the server settings, then continues with two factor
     * authentication, password change, patient accesses and terms and conditions as necessary.
     *
     * @param host                    Activity host.
     * @param username                Username that was used to log in.
     * @param webServer               Target webserver to log in against.
     * @param requestCode             Request code used by StartActivityForResult.
     * @param jumpedToBrandedWorkflow Whether or not this jumped straight to the branded login workflow.
     * @param secondaryLogin          Whether a secondary login method was used to log in.
     */
    private static void completeLogin(final LoginActivityHost host, String username, final WebServer webServer, final int requestCode,
                                             boolean jumpedToBrandedWorkflow, boolean secondaryLogin) {
        Context context = getContextFromHost(host);

        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.incrementLoginCounter();
        }

        if (MyChartManager.isSelfSubmittedApp() && TestLibraryConfig.isTestLibrary()) {
            String expiredMessage = TestLibraryConfig.getExpiredMessage();
            Toast.makeText(context, expiredMessage, Toast.LENGTH_LONG).show();
        }

        // After a secondary login succeeds, the wrong-passcode counter resets. After a password
        // login, the username is saved instead.
        if (secondaryLogin) {
            DeviceStateUtil.setFailedPasscodeAttempts(0, webServer.getOrgId());
        } else {
            webServer.saveUsername(username);
        }
        // Clears LoginSession only after the branch above, and startLoginTask stored the secondary
        // method on it before the task ran. Error messages built after this point see the cleared
        // method.
        LoginSession.clearSession();

        AuthenticateResponse response = AppSession.getCurrentUser();

        // The server settings are taken from the response before they are persisted, so the saved
        // copy includes them.
        if (response != null) {
            webServer.setSettings(response.getSettings());
        }

        persistServerSettings(context, webServer);
        updatePatientContext(webServer, response);
        updateInterconnectUrl();

        if (AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.H2GAffiliateBranding)) {
            setAffiliateBranding();
        }

        AuthenticateResponse.TwoFactorAuthenticationStatus twoFactorStatus = AppSession.getTwoFactorStatus();
        // A null two-factor status skips two-factor entirely.
        if (twoFactorStatus != null) {
            switch (twoFactorStatus) {
                case Disabled:
                case NotRequired:
                    // Continue like 2FA not enabled
                    break;
                // Unknown status counts as an error only when two-factor methods were still sent.
                // Otherwise login continues as if two-factor were off.
                case Unknown:
                    if (AppSession.getTwoFactorMethods() != null) {
                        finishWithResult(host, LoginResult.LoginServerError, requestCode);
                        return;
                    }
                    break;
                // Every other status, including EnrollmentRequired, enters the two-factor flow.
                // The rest of login continues only from its finish broadcast.
                default:
                    startTwoFactorFlow(context, host, requestCode,
                            twoFactorStatus == AuthenticateResponse.TwoFactorAuthenticationStatus.EnrollmentRequired,
                            jumpedToBrandedWorkflow);
                    return;
            }
        }

        // The same branch runs in continueLoginWorkflow after two-factor, so both paths order the
        // steps as password change, then patient accesses, then terms.
        if (isPasswordExpiredWithServices()) {
            launchPasswordChange(context, host, requestCode, jumpedToBrandedWorkflow);
        } else {
            checkPatientAccesses(new PatientAccessCallback() {
                @Override
                public void onSucceeded() {
                    startTermsConditions(context, host, requestCode, jumpedToBrandedWorkflow);
                }

                @Override
                public void onFailed(LoginResult result) {
                    finishWithResult(host, result, requestCode);
                }
            });
        }
    }

    /**
     * Logs in to MyChart with the credentials the user entered.
     *
     * @param host         Activity host.
     * @param userName     Username the user entered.
     * @param password     Password the user entered.
     * @param webServer    Web server you're logging into
     * @param requestCode  Request Code to pass into the dialog.
     */
    public static AsyncTask loginWithCredentials(LoginActivityHost host, String userName, String password, WebServer webServer,
                                          int requestCode) {
        // Entered credentials always take the changed-login request path. The method is null, so
        // this is not a secondary login.
        return startLogin(host, userName, password, true, webServer, false, null, requestCode);
    }

    /**
     * Logs in to MyChart with stored credentials using a secondary login method.
     *
     * @param host         Activity host
     * @param userName     Username to log in with.
     * @param password     Password to log in with.
     * @param webServer    Web server you're logging into
     * @param method       Secondary login method being used.
     * @param requestCode  Request Code to pass into the dialog.
     */
    public static AsyncTask loginWithSecondaryMethod(LoginActivityHost host, String userName, String password, WebServer webServer,
                                              LoginActivity.SecondaryLoginMethod method, int requestCode) {
        return startLogin(host, userName, password, false, webServer, false, method, requestCode);
    }

    /**
     * Logs in to MyChart with the credentials the user entered.
     *
     * @param host         Activity host.
     * @param userName     Username the user entered.
     * @param password     Password the user entered.
     * @param webServer    Web server you're logging into
     * @param requestCode  Request code to pass into the dialog.
     * @param shouldContinue Flag passed along to the login task.
     */
    public static AsyncTask loginWithCredentialsAndFlag(LoginActivityHost host, String userName, String password, WebServer webServer,
                                                 int requestCode, boolean shouldContinue) {
        return startLoginTask(host, userName, password, false, webServer, false, null, requestCode, shouldContinue);
    }

    /**
     * Logs in to MyChart against the branded app's web server.
     *
     * @param host         Activity host.
     * @param username     Username the user entered.
     * @param password     Password the user entered.
     * @param changedLogin Passed along to the login task as the changed login flag.
     * @param requestCode  Request code to pass into the dialog.
     * @return Instance of the AsyncTask used
     */
    public static AsyncTask loginForBrandedApp(final LoginActivityHost host, String username, String password, boolean changedLogin, int requestCode) {
        // Branded-only entry points throw instead of returning a result, because a null branded
        // server means a programming error, not a login failure.
        WebServer brandedWebServer = WebServer.createBrandedServer(getContextFromHost(host));
        if (brandedWebServer == null) {
            throw new AssertionError("The method libraryLogin must be called in a branded app.");
        }
        return startLogin(host, username, password, changedLogin, brandedWebServer, true, null, requestCode);
    }

    /**
     * Goes on with the login after the expired password was changed, as after a plain login:
     * patient accesses, then terms and conditions or the home page menus.
     *
     * @param context Local context.
     * @param shouldContinue Flag that determines if the password was changed
     */
    private static void authenticateWithFlag(final Context context, Boolean shouldContinue, final LoginActivityHost host,
                                             final int requestCode, final boolean jumpedToBrandedWorkflow) {
        // A null Boolean would throw on unboxing. False reports no result to the host.
        if (shouldContinue) {
            AppSession.put("login_status", LoginResult.Success);
            continueLoginWorkflow(context, true, host, requestCode, jumpedToBrandedWorkflow);
        }
    }

    /**
     * Logs in to MyChart using the user's passcode. Requires a branded app.
     * @param host        Activity host.
     * @param passcode    Passcode the user entered.
     * @param requestCode The request code used to start the calling activity
     * @return Instance of the AsyncTask used
     */
    public static AsyncTask loginWithPasscode(LoginActivityHost host, String passcode, int requestCode) {
        final Context context = getContextFromHost(host);
        WebServer server = WebServer.createBrandedServer(context);
        if (server == null) {
            throw new AssertionError("The method libraryPasscodeLogin must be called in a branded app.");
        }

        String orgId = server.getOrgId();
        String username = DeviceStateUtil.getStoredUsername(orgId);

        if (server.isSecondaryLoginDisabled() || !DeviceStateUtil.isPasscodeEnabled(orgId)
                || StringHelper.isEmpty(username)) {
            // A disabled secondary login, a disabled passcode or a missing stored username are all
            // reported as an invalid token, and no request is made.
            Intent intent = buildLoginResultIntent(LoginResult.SecondaryLoginInvalidAuthToken);
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
            return null;
        } else // see if the given passcode is correct
            if (passcode.length() == 4 && StringHelper.matches(passcode,
                    DeviceStateUtil.getStoredPasscode(orgId))) {
                // good passcode - reset invalid attempts counter and continue to login with stored credentials
                DeviceStateUtil.setFailedPasscodeAttempts(0, orgId);
            } else {
                // bad passcode
                CustomStrings.load(orgId);

                // get current passcode attempts
                int passcodeAttempts = DeviceStateUtil.getFailedPasscodeAttempts(orgId) + 1;
                DeviceStateUtil.setFailedPasscodeAttempts(passcodeAttempts, orgId);

                Intent intent;
                // This uses an equality test, so the clear happens once, exactly at the fifth
                // failure. Because the passcode is cleared, later attempts fail the enabled check
                // above instead.
                if (passcodeAttempts == 5) {
                    intent = buildLoginResultIntent(LoginResult.SecondaryLoginIncorrectPasscodeDisabled);
                    DeviceStateUtil.clearPasscode(context, orgId);
                } else {
                    intent = buildLoginResultIntent(LoginResult.SecondaryLoginIncorrectPasscode);
                }
                //send result to onActivityResult
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
                return null;
            }

        // extract stored password
        String password = DeviceStateUtil.getStoredPassword(orgId);

        return startLogin(host, username, password, false, server, true, LoginActivity.SecondaryLoginMethod.PASSCODE, requestCode);
    }

    /**
     * Update the interconnect url with the web services url
     */
    public static void updateInterconnectUrl() {
        String webservicesUrl = MyChartManager.getUrlForWebServices();
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, webservicesUrl);
    }

    /**
     * Performs a login using biometric secondary authentication.  Expects the host to implement OnActivityResult to handle the callback from the login.
     * @param host The LoginActivityHost
     * @param requestCode The login request code
     */
    public static void loginWithBiometric(LoginActivityHost host, final int requestCode) {
        Context context = getContextFromHost(host);
        final WebServer webServer = WebServer.createBrandedServer(context);
        if (webServer == null) {
            throw new AssertionError("The method libraryBiometricLogin must be called in a branded app.");
        }

        final String orgId = webServer.getOrgId();
        String username = DeviceStateUtil.getStoredUsername(orgId);
        // Same precondition as the passcode path. Here a missing setup is reported as biometric
        // disabled.
        if (webServer.isSecondaryLoginDisabled() || !DeviceStateUtil.isBiometricEnabled(orgId)
                || StringHelper.isEmpty(username)) {
            Intent intent = buildLoginResultIntent(LoginResult.SecondaryLoginIncorrectBiometricDisabled);
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
            return;
        }

        BiometricUtils.IOnBiometricLogin callback = new BiometricUtils.IOnBiometricLogin() {
            @Override
            public void onSuccess() {
                final String password = DeviceStateUtil.getStoredPassword(orgId);

                // The stored password is read only after the biometric prompt succeeds. The
                // returned task is dropped because this method returns void.
                startLogin(host, username, password, false, webServer, true,
                        LoginActivity.SecondaryLoginMethod.BIOMETRIC, requestCode);
            }

            @Override
            public void onCancel() {
                Intent intent = buildLoginResultIntent(LoginResult.UserCanceled);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
            }

            @Override
            public void onMaxAttempts() {
                // disable biometric on max attempts
                DeviceStateUtil.disableBiometric(context, orgId);
                // and return login canceled
                Intent intent = buildLoginResultIntent(LoginResult.SecondaryLoginIncorrectBiometricDisabled);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, intent);
            }
        };

        // prompt for biometric
        if (host.getFragment() != null) {
            BiometricUtils.showBiometricPrompt(host.getFragment(), context.getString(R.string.app_name),
                    callback);
        } else {
            BiometricUtils.showBiometricPrompt(host.getFragmentActivity(), context.getString(R.string.app_name),
                    callback);
        }
    }

    private static void loadMenusAndFinish(final Context context, boolean result, @NonNull final LoginActivityHost host,
                                           final int requestCode, boolean jumpedToBrandedWorkflow) {
        // False means the terms workflow ended without completing. Nothing is reported here,
        // because that screen handles the outcome itself.
        if (!result) {
            return;
        }

        UserContext userContext = AppSession.getUserContext();
        // A branded login needs a user context to load menus, so without one it fails.
        if (jumpedToBrandedWorkflow && userContext == null) {
            finishWithResult(host, LoginResult.LoginServerError, requestCode);
            return;
        }

        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

        boolean homePageIsAvailable = (homePageAPI != null && homePageAPI.hasAccessForHomePage(userContext) == ComponentAccessResult.ACCESS_ALLOWED);
        boolean patientHasMenus = AppSession.getWebServer() != null && AppSession.getWebServer().isLoadHomepageMenus();
        // Menus are fetched before reporting success only for branded logins with home page access
        // and menus. Every other case finishes at once.
        if (jumpedToBrandedWorkflow && homePageIsAvailable && patientHasMenus) {
            // Fetch menus and finish once successful.
            new MenusLiveModel() {
                @Override
                public void onMenuLoadSucceeded() {
                    // The session is cleared before the host is told of success, so the host sees
                    // a finished session.
                    clearLoginSession(context);
                    host.onActivityResult(requestCode, Activity.RESULT_OK, null);
                }

                @Override
                public void onMenuLoadFailed() {
                    finishWithResult(host, LoginResult.LoginServerError, requestCode);
                }
            }.getMenus(context, userContext);
        } else {
            clearLoginSession(context);
            host.onActivityResult(requestCode, Activity.RESULT_OK, null);
        }
    }

    /**
     * Builds an intent containing information about the login result
     * @param result The LoginResult
     * @return An intent containing information about the login result
     */
    @NonNull
    public static Intent buildLoginResultIntent(@NonNull LoginResult result) {
        Intent i = new Intent();
        i.putExtra(KEY_LOGIN_RESULT, result.name());
        return i;
    }

    /**
     * Prepares the login environment for the web server and executes the login task.
     * @param host Instance of LoginActivityHost
     * @param username Username entered by the user
     * @param password Password entered by the user
     * @param changedLogin Did the user change the username
     * @param webServer the webserver the login targets
     * @param jumpToBrandedWorkflow if a branded app is launching this login
     * @param method Secondary login method - if this is being used for secondary login (otherwise null)
     * @param requestCode The request code passed into the dialog
     * @param shouldContinue flag passed along to the login task
     * @return Instance of the AsyncTask used
     */
    private static AsyncTask startLoginTask(final LoginActivityHost host, String username, String password,
                                     boolean changedLogin, WebServer webServer, final boolean jumpToBrandedWorkflow,
                                     final LoginActivity.SecondaryLoginMethod method, final int requestCode, final boolean shouldContinue) {
        // The upper limit of 65536 keeps the code within 16 bits, the range startActivityForResult
        // accepts. Negative codes are rejected too, since they would be taken as no result wanted.
        if (requestCode < 0 || requestCode >= 65536) {
            throw new IllegalArgumentException("The request code must be a non-negative integer smaller than 65536");
        }

        // Deny access if testing library is expired
        final Context context = getContextFromHost(host);

        // This check runs before any session state below is changed, so an expired test library
        // leaves MyChartManager and LoginSession untouched.
        IApplicationComponentAPI applicationComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponent != null && applicationComponent.isTestLibraryExpired()) {
            AlertDialogHelper.showAlert(context, "Test Library", TestLibraryConfig.getExpiredTitle());
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, buildLoginResultIntent(LoginResult.LibraryExpired));
            return null;
        }

        final boolean secondaryLogin;
        // Only BIOMETRIC or PASSCODE counts as a secondary login. A null method, as passed for
        // entered credentials, leaves the stored secondary method unchanged.
        if (method == LoginActivity.SecondaryLoginMethod.BIOMETRIC || method == LoginActivity.SecondaryLoginMethod.PASSCODE) {
            secondaryLogin = true;
            LoginSession.setSecondaryLoginMethod(method);
        } else {
            secondaryLogin = false;
        }

        final String currentUsername = username;

        // Set relevant stuff in this instance.
        MyChartManager.setServerUrl(webServer.getUrl());
        MyChartManager.setOrganization(webServer);
        MyChartManager.setLoginIdLabel(webServer.getUsernameLabel(context));
        MyChartManager.setLoginPasswordLabel(webServer.getPasswordLabel(context));

        // Initialize the custom strings
        CustomStrings.load(webServer.getOrgId());
        LocaleUtil.loadFromServer(webServer, context.getResources());

        // Call the login workflow.
        return executeLoginTask(username, password, changedLogin, webServer, jumpToBrandedWorkflow, secondaryLogin, shouldContinue, new SecondaryLoginListener() {
            @Override
            public void onLoginSucceeded() {
                completeLogin(host, currentUsername, webServer, requestCode, jumpToBrandedWorkflow, secondaryLogin);
            }

            @Override
            public void onLoginFailed(LoginResult result) {
                // A failed secondary login clears both stored passcode and biometric, but only for
                // token-related errors. Plain failures such as a server error keep them.
                if (secondaryLogin) {
                    if (isSecondaryLoginError(result)) {
                        // something is wrong with the authentication token - clear the stored secondary logins.
                        DeviceStateUtil.clearPasscode(context, webServer.getOrgId());
                        DeviceStateUtil.disableBiometric(context, webServer.getOrgId());
                    }

                    // Success with a PasswordExpired session status only reaches this point from
                    // the secondary-login branch of executeLoginTask. Here it is remapped so the
                    // user is told to sign in with the password instead.
                    if (result == LoginResult.Success
                            && AppSession.getLoginStatus() == LoginResult.PasswordExpired
                            && AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES)) {
                        result = LoginResult.SecondaryLoginPasswordExpired;
                    }
                }
                finishWithResult(host, result, requestCode);
            }
        });
    }

    public static boolean isSecondaryLoginError(LoginResult result) {
        switch (result) {
            case SecondaryLoginUnknownError:
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginPasswordChanged:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginDeviceNotFound:
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts the two factor workflow for either enrollment or authentication
     */
    private static void startTwoFactorFlow(final Context context, final LoginActivityHost host, final int requestCode,
                                           final boolean shouldEnrollInTwoFactor, final boolean jumpedToBrandedWorkflow) {
        final IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        final UserContext userContext = ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser());
        Intent intent;
        if (shouldEnrollInTwoFactor) {
            authAPI.loadTwoFactorInformation(userContext,
                    new OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>() {
                        @Override
                        public void onWebServiceComplete(IAuthenticationComponentAPI.ITwoFactorInformation data) {
                            Intent intent = authAPI.getIntentForTwoFactorEnrollment(context, userContext, data);
                            startTwoFactorWorkflow(context, intent, host, requestCode, jumpedToBrandedWorkflow);
                        }
                    }, new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException error) {
                            finishWithResult(host, LoginResult.LoginServerError, requestCode);
                        }
                    });
        } else {
            // Two-factor methods arrive as one comma-separated string. Pattern.quote makes the
            // comma match literally. getTwoFactorMethods() must not be null on this path.
            intent = authAPI.getIntentForTwoFactorAuthentication(context, userContext,
                    AppSession.getTwoFactorMethods().split(Pattern.quote(",")),
                    AppSession.isTwoFactorSupported() && !isPasswordExpiredWithServices());
            startTwoFactorWorkflow(context, intent, host, requestCode, jumpedToBrandedWorkflow);
        }
    }

    /**
     * Starts the two factor workflow
     */
    private static void startTwoFactorWorkflow(final Context context, Intent intent, final LoginActivityHost host,
                                               final int requestCode, final boolean jumpedToBrandedWorkflow) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("twoFactorFinished");
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // The static field holds only the newest receiver. The old one is unregistered so two
        // finishes cannot both continue the login.
        if (twoFactorReceiver != null) {
            localBroadcastManager.unregisterReceiver(twoFactorReceiver);
        }

        twoFactorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean shouldContinue = intent.getBooleanExtra("twoFactorWorkflowComplete",
                        false);
                continueLoginWorkflow(context, shouldContinue, host, requestCode, jumpedToBrandedWorkflow);
                localBroadcastManager.unregisterReceiver(this);
            }
        };

        localBroadcastManager.registerReceiver(twoFactorReceiver, filter);

        host.startActivityForResult(intent, requestCode);

        // The idle timer is reset after the two-factor screen is launched, so time spent before it
        // does not count against the session.
        IdleTimer.reset();
    }

    /**
     * Checks if the user must start password change workflow now
     * This happens if user's password is expired and password services are available
     * @return whether the user must start password change workflow now
     */
    private static boolean isPasswordExpiredWithServices() {
        boolean isPasswordExpired = AppSession.getLoginStatus() == LoginResult.PasswordExpired;
        boolean servicesAvailable = AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES);
        return isPasswordExpired && servicesAvailable;
    }

    /**
     * Launches the password change dialog
     */
    private static void launchPasswordChange(final Context context, final LoginActivityHost host, final int requestCode,
                                             final boolean jumpedToBrandedWorkflow) {
        Intent pwdIntent = PasswordChangeActivity.makeIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiry);
        IntentFilter filter = new IntentFilter();
        filter.addAction("passwordChangeFinished");
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Same one-receiver rule as the two-factor and terms receivers.
        if (passwordChangeReceiver != null) {
            localBroadcastManager.unregisterReceiver(passwordChangeReceiver);
        }

        passwordChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean shouldContinue = intent.getBooleanExtra("passwordChangeWorkflowComplete",
                        false);
                // The login goes on only when the change finished.
                authenticateWithFlag(context, shouldContinue, host, requestCode, jumpedToBrandedWorkflow);
                localBroadcastManager.unregisterReceiver(this);
            }
        };

        localBroadcastManager.registerReceiver(passwordChangeReceiver, filter);

        host.startActivityForResult(pwdIntent, requestCode);
    }

    /**
     * Executes the async task used during login
     * @param username Username entered by the user
     * @param password Password entered by the user
     * @param changedLogin Did the user change the login
     * @param webServer The webserver being targeted by the login
     * @param jumpToBrandedWorkflow Whether a branded app is launching this login
     * @param secondaryLogin Whether a secondary login method is used
     * @param shouldContinue Flag passed along to the default login request
     * @param listener Listener to handle the execution of additional steps after the task resolves
     */
    private static AsyncTask executeLoginTask(String username, String password, boolean changedLogin,
                                       WebServer webServer, final boolean jumpToBrandedWorkflow, final boolean secondaryLogin,
                                       final boolean shouldContinue, final SecondaryLoginListener listener) {
        CustomAsyncTask task = new CustomAsyncTask(new TaskCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Success, or an expired password that password services can handle
                if (result == LoginResult.Success || (result == LoginResult.PasswordExpired &&
                        AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES))) {

                    // An expired password on a secondary login is handled as a failed login
                    if (AppSession.getLoginStatus() == LoginResult.PasswordExpired && secondaryLogin) {
                        AppLogger.getInstance().log("execLoginTask result " + result.name());
                        listener.onLoginFailed(result);
                        return;
                    }

                    AppLogger.getInstance().log("execLoginTask OK result " + result.name());
                    listener.onLoginSucceeded();
                } else {
                    AppLogger.getInstance().log("execLoginTask result " + result.name());
                    listener.onLoginFailed(result);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                AppLogger.getInstance().logError(response, "execLoginTask failed");
                LoginResult error = LoginResult.LoginServerError;
                // HTTP 429 Too Many Requests is reported as ServerOverload. Every other transport
                // error becomes LoginServerError.
                if (response.getStatusCode() == 429) {
                    error = LoginResult.ServerOverload;
                }
                listener.onLoginFailed(error);
            }
        });

        // Order matters: a secondary login wins over the branded flag, and the branded flag wins
        // over changedLogin. Only the plain login sends shouldContinue.
        if (secondaryLogin) {
            task.executeSecondaryLogin(username, password, webServer.getOrgId(), webServer.getWebsiteName());
        } else if (jumpToBrandedWorkflow) {
            task.executeBrandedLogin(username, password, changedLogin, webServer.getOrgId(), webServer.getWebsiteName());
        } else if (changedLogin) {
            task.executeChangedLogin(username, password, webServer.getOrgId(), webServer.getWebsiteName());
        } else {
            task.executeLogin(username, password, webServer.getOrgId(), webServer.getWebsiteName(), shouldContinue);
        }
        return task;
    }

    /**
     * Ends the login activity and returns a result
     * @param host Instance of LoginActivityHost
     * @param error The login result
     */
    private static void finishWithResult(@NonNull LoginActivityHost host, @NonNull LoginResult error, int requestCode) {
        // Every failure clears web cookies before reporting, then clears LoginSession after the
        // host has handled the result.
        BinaryUtil.clearWebCookies(getContextFromHost(host));
        host.onActivityResult(requestCode, Activity.RESULT_CANCELED, buildLoginResultIntent(error));
        LoginSession.clearSession();
    }

    /**
     * Fetches the terms and conditions, or the proxy disclaimer, from the org.
     */
    static AsyncTask fetchTermsConditions(boolean isProxy, final TermsConditionsCallback termsCallback) {
        TaskCallback<TermsConditions> callback = new TaskCallback<TermsConditions>() {
            @Override
            public void onSuccess(TermsConditions result) {
                // Only report the terms if there's text
                if (result != null && !StringHelper.isEmpty(result.getText())) {
                    if (termsCallback != null) {
                        termsCallback.onTermsLoaded(result);
                    }
                } else {
                    if (termsCallback != null) {
                        termsCallback.onFailed();
                    }
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (termsCallback != null) {
                    termsCallback.onFailed();
                }
            }
        };

        CustomAsyncTask task = new CustomAsyncTask(callback);

        String[] params = null;

        if (LocaleUtil.isLocaleSet()) {
            // Pass the locale along when one is set.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            // The locale tag is sent only when a locale is set, together with the 2011 namespace.
            // Otherwise params stays null.
            params = new String[1];
            params[0] = LocaleUtil.getLocaleTag();
        }

        // A timeout of -1 is passed through to the task for both terms calls.
        int timeout = -1;
        task.executeForObject(isProxy ? "proxyDisclaimer" : "termsConditions", params, TermsConditions.class, "string", timeout);
        return task;
    }

    /**
     * Accepts the provided Terms and Conditions from the org.
     */
    static AsyncTask acceptTermsConditions(final TermsAcceptCallback acceptCallback) {
        TaskCallback<String> callback = new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Did they accept?
                if (result.contains(">true<")) {
                    if (acceptCallback != null) {
                        acceptCallback.onSucceeded();
                    }
                } else {
                    if (acceptCallback != null) {
                        acceptCallback.onFailed();
                    }
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (acceptCallback != null) {
                    acceptCallback.onFailed();
                }
            }
        };

        CustomAsyncTask task = new CustomAsyncTask(callback);
        int timeout = -1;
        task.executeForString("acceptTermsConditions", timeout);
        return task;
    }

    /**
     * Loads the patient accesses for the logged-in user and reports the result.
     */
    public static AsyncTask checkPatientAccesses(final PatientAccessCallback accessCallback) {
        TaskCallback<LoginResult> callback = new TaskCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                if (result == LoginResult.Success) {
                    AppLogger.getInstance().log("getPatientAccesses OK!");
                    if (accessCallback != null) {
                        accessCallback.onSucceeded();
                    }
                } else {
                    AppLogger.getInstance().log("getPatientAccesses result " + result.name());
                    if (accessCallback != null) {
                        accessCallback.onFailed(result);
                    }
                }
            }

            @Override
            public void onError(HttpResponse response) {
                AppLogger.getInstance().logError(response, "getPatientAccesses failed");
                if (accessCallback != null) {
                    // Transport errors are reported as PatientsLoadFailed, separate from
                    // server-returned results.
                    accessCallback.onFailed(LoginResult.PatientsLoadFailed);
                }
            }
        };

        CustomAsyncTask task = new CustomAsyncTask(callback);
        task.executeGetPatientAccesses();
        return task;
    }

    /**
     * Caches push notifications if the server sent the app any and runs the variable callback.
     * @param callback Instance of PushDetailsCallback the logic called after push notification is finished.
     */
    static void fetchPushNotificationDetails(final PushDetailsCallback callback) {
        final String pushToken = PushNotificationManager.getInstance().getPushToken();
        final String registrationId = PushNotificationManager.getInstance().getRegistrationId();

        // Fetch the push details only with a push token and when the registration allows it.
        if (!StringHelper.isEmpty(pushToken) && PushDetailsService.canFetch(registrationId)) {
            PushDetailsService.fetchPushDetails(pushToken, new PushDetailsService.Callback() {
                @Override
                public void onPushDetailsLoaded(PushDetails details) {
                    AppLogger.getInstance().log("getPushNotificationDetails OK!");
                    // A null details object gives an empty message. The device is still marked
                    // registered, but no ID is saved.
                    String reg = details == null ? "" : details.getMessage();

                    if (!StringHelper.isEmpty(reg)) {
                        PushNotificationManager.getInstance().saveRegistrationId(reg);
                    }
                    PushNotificationManager.getInstance().markRegistered();

                    if (callback != null) {
                        callback.onPushDetailsReady(reg);
                    }
                }
            });
        } else {
            if (StringHelper.isEmpty(PushNotificationManager.getInstance().getRegistrationIdOrNull())) {
                PushNotificationManager.getInstance().registerDevice();
            }

            if (callback != null) {
                // The callback always runs, even when nothing was fetched, so the login chain
                // continues either way.
                callback.onPushDetailsReady("");
            }
        }
    }

    /**
     * Authenticates the given credentials against the server
     * @param username Username entered by the user
     * @param password Password entered by the user
     * @param authCallback Instance of the authentication callback
     */
    public static AsyncTask authenticate(String username, String password, final AuthenticateCallback authCallback) {
        TaskCallback<String> callback = new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                final AuthenticateResponse response = XmlParserUtil.parse(result, "AuthenticateResponse", AuthenticateResponse.class);
                // The parsed response is used without a null check. Only Success calls
                // onSucceeded.
                if (response.getLoginResult() == LoginResult.Success) {
                    if (authCallback != null) {
                        authCallback.onSucceeded();
                    }
                } else {
                    if (authCallback != null) {
                        authCallback.onFailed(response.getLoginResult());
                    }
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (authCallback != null) {
                    authCallback.onFailed(LoginResult.LoginServerError);
                }
            }
        };

        String websiteName = null;
        if (AppSession.getWebServer() != null) {
            websiteName = AppSession.getWebServer().getWebsiteName();
        }
        CustomAsyncTask task = new CustomAsyncTask(callback);

        AuthRequest authenticateRequest = new AuthenticateRequest(username, password, websiteName);

        try {
            task.executePost("authenticate", authenticateRequest.toXml(CustomAsyncTask.Namespace.MyChart_2010_Service));
        } catch (IOException ex) {
            if (authCallback != null) {
                authCallback.onFailed(LoginResult.LoginServerError);
            }
        }

        return task;
    }

    /**
     * Saves the web server's settings and stores it as the branded server.
     *
     * @param context  Local context doing this operation.
     * @param settings Web server whose settings are saved.
     */
    public static void persistServerSettings(Context context, WebServer settings) {
        AppSession.put("keep_defaultcolor", settings.getDefaultColor());
        AppSession.put("keep_mychartbrandname", settings.getMyChartBrandName());
        AppSession.put("keep_websitename", settings.getWebsiteName());
        // These keys are saved before the branded server is stored and the organization is updated
        // in ContextProvider.
        AppSession.put("keep_secondarylogindisabled", settings.isSecondaryLoginDisabled());

        AppSession.saveBrandedServer(context, settings);

        ContextProvider.get().updateOrganization(settings);
    }

    /**
     * Ensures the current patient and organization in the patient context are set
     * @param organization the organization
     * @param user the user
     */
    public static void updatePatientContext(IPEOrganization organization, IPEUser user) {
        // Without an organization nothing changes. Without a user, only the organization is
        // updated.
        if (organization == null) {
            return;
        }
        ContextProvider.get().updateOrganization(organization);
        if (user == null) {
            return;
        }
        // The patient context is replaced by a one-element user list holding only this user.
        List<IPEUser> users = new ArrayList<>();
        users.add(user);
        ContextProvider.get().updateUser(organization, users);

        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowComponentAPI != null) {
            myChartNowComponentAPI.onPatientContextChanged();
            // The MyChartNow shown flag is reset each time the patient changes.
            myChartNowComponentAPI.setMyChartNowHasShownForCurrPatient(false);
        }
    }

    /**
     * Sends the affiliate branding website name to the server.
     */
    public static void setAffiliateBranding() {
        TaskCallback<String> callback = new TaskCallback<String>() {
            @Override
            public void onSuccess(String result) {
                return;
            }

            @Override
            public void onError(HttpResponse response) {
                return;
            }
        };
        CustomAsyncTask task = new CustomAsyncTask(callback);

        XmlBuilder setWebsiteBody;
        try {
            setWebsiteBody = new XmlBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
            setWebsiteBody.startDocument();
            setWebsiteBody.startTag("SetAffiliateBrandingWebsiteRequest");
            setWebsiteBody.writeElement("WebsiteName", AppSession.getWebsiteName());
            setWebsiteBody.endTag("SetAffiliateBrandingWebsiteRequest");
            setWebsiteBody.endDocument();

            // Build and execute the task
            String requestBody = setWebsiteBody.toString();
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
            task.executePost("setaffiliatebranding", requestBody);
        } catch (Exception e) {
            // failures are ignored
        }
    }

    /**
     * Prefers the fragment's context, then the activity, then the host's default getContext().
     */
    private static Context getContextFromHost(LoginActivityHost host) {
        if (host.getFragment() != null)
        {
            return host.getFragment().getContext();
        } else if (host.getFragmentActivity() != null) {
            return host.getFragmentActivity();
        } else {
            return host.getContext();
        }
    }
}
