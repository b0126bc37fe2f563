/*
 * Lists what the login screens ask of their host app, which is looked up through getInstance under
 * the Application key. The screens ask it about the app and device, for stored passcode and
 * device-token logins, and for intents to organization selection, the EULA, terms and password
 * change. They also call it to launch the forgot-username, forgot-password, sign-up and reset
 * workflows, each of which has a matching can-launch check, and at points in the login flow such
 * as its completion and the loading of patients. Organizations and their themes are delivered
 * through listeners.
 */
package com.brivitra.patientengagement.authentication;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.IPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.List;

/**
 * What the authentication component's login screens need from the app that hosts them: its
 * identity, the organizations, stored device logins, legal screens, account workflows, and the
 * steps around a login.
 */
public interface IAuthenticationComponentHostingApplication {

    /** Receives an organization's theme for the login screen. */
    interface IThemeListener {
        /**
         * OrganizationLogin's listener treats a null theme as "keep the entry's own colours" and
         * still redraws the card.
         */
        void onThemeLoaded(IPETheme theme);
    }

    /** The host registered as the Application component. */
    static IAuthenticationComponentHostingApplication getInstance() {
        // Looks the host up by the Application key each time it is called; OrganizationLogin
        // checks the result for null before using it.
        return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IAuthenticationComponentHostingApplication.class);
    }

    boolean isInternalBuild();

    String getDeviceId();

    String getDeviceName();

    boolean isBrandedApp();

    boolean isEpicSubmittedApp();

    String getBrandedAppOrgId(Context context);

    int tryPasscodeLogin(Context context, String patientOrdinal, String passcode);

    String getDeviceLoginToken(String newLoginPatientOrdinal);

    String getDeviceTokenLoginUsername(String newLoginPatientOrdinal);

    Intent getOrgSelectionIntent(Context context);

    boolean isEULAAccepted();

    Intent getEULAIntent(Context context);

    Intent getTermsAndConditionsActivity(Context context);

    /**
     * The three idle-timer calls let the login screens reset, stop and start the host's idle
     * timer.
     */
    void resetIdleTimer();

    void stopIdleTimer();

    void startIdleTimer();

    Intent getPasswordChangeExpireActivity(Context context);

    String getApplicationId();

    String getApplicationKey();

    String getPrivacyPolicyURL();

    void onMaxAttemptsReachedForBiometrics(Context context, String username);

    void performAsyncLoginTasks(Context context);

    void onLoginCompleted(Context context);

    /**
     * Gets the sign-in reply together with the organization it was made for, which the plain
     * onLoginCompleted does not.
     */
    void onInitialLoginCompleted(Context context, AuthenticateResponse loginResponse, IPhonebookEntry phonebookEntry);

    void onPatientsLoaded(List<PatientAccess> patientsList);

    boolean shouldEnableLogoutButton();

    boolean shouldHideOrgSelection(Context context);

    boolean shouldDisableOutpatientMeds();

    boolean canLaunchForgotUsernameWorkflow(Context context, IPhonebookEntry phonebookEntry);

    void launchForgotUsernameWorkflow(Context context, IPhonebookEntry phonebookEntry);

    boolean canLaunchForgotPasswordWorkflow(Context context, IPhonebookEntry phonebookEntry);

    void launchForgotPasswordWorkflow(Context context, IPhonebookEntry phonebookEntry);

    boolean canLaunchSignUpWorkflow(Context context, IPhonebookEntry phonebookEntry);

    void launchSignUpWorkflow(Context context, IPhonebookEntry phonebookEntry);

    boolean canLaunchResetPasswordWorkflow(Context context, IPhonebookEntry phonebookEntry);

    void launchResetPasswordWorkflow(Context context, IPhonebookEntry phonebookEntry);

    /**
     * Organizations arrive through the listener rather than as a return value.
     */
    void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<List<IPhonebookEntry>> listener);

    /**
     * OrganizationLogin calls this with forceFresh false and a null themeVersion, and its listener
     * also accepts a null theme.
     */
    void loadThemeForServer(IPhonebookEntry phonebookEntry, boolean forceFresh, String themeVersion, IThemeListener listener);

    String getBrandingLaunchScheme(Context context);
}
