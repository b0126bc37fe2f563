/*
 * Exposes the sign-in component: the login activity class, restricted access tokens and the
 * two-factor screens. Tokens are looked up by RestrictedAccessTokenType, and some lookups also
 * take an org id. Creating a token or logging in with one reports back through a listener, with
 * onSuccess or onLogin on success and onError with a message on failure. Two-factor information
 * loads through web service listeners, and the ITwoFactorInformation it yields is what the opt-in
 * fragment and the enrollment intent take.
 */
package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The sign-in component: login screens, two-factor authentication and restricted access tokens
 * (a limited sign-in kept on the device, e.g. to show a COVID status before login).
 */
public interface IAuthenticationComponentAPI extends IComponentAPI {

    /**
     * Every method that takes a type works with one kind of restricted token; this enum declares a
     * single kind.
     */
    enum RestrictedAccessTokenType {
        PreloginCovidStatus
    }

    /** An organization as listed in the phonebook the user picks their organization from. */
    interface IPhonebookEntry extends IPEOrganization {
        String getOrgId();

        String getUrl();

        String getOrgLogoUrl();

        String getBackgroundImageUrl();

        String getBaseImageUrlPath();

        String getWebsiteBrandingUrl();

        String getLoginConfigFileUrl();

        String getCustomLoginUrl();

        Collection<? extends String> getAllowedHosts();

        ArrayList<String> getOrganizationAllowedHosts();

        ArrayList<String> getSamlLoginCookiesToPersist();

        String getSamlLoginDomainToUseForCookiesToPersist();

        /**
         * Images are delivered to the listener instead of being returned, so the caller must not
         * expect them when the call returns.
         */
        void getBrandHeader(Context context, IImageLoaderListener listener);

        void getBrandLogo(Context context, IImageLoaderListener listener, boolean lightTheme);

        /**
         * The color getters take a Context and return color ints.
         */
        int getLoginBackgroundColor(Context context);

        int getLoginStatusBarColor(Context context);

        int getNeutralButtonColor(Context context);

        int getNeutralButtonTextColor(Context context);

        String getUsernameText();

        String getPasswordText();

        boolean isUsernamePasswordLoginAllowed();

        boolean getHasAcordexLicense();

        /**
         * One saved username per entry, with save, get and delete, and a separate remember setting
         * with its own get, set and delete.
         */
        String getSavedUsername();

        void saveUsername(String username);

        void deleteSavedUsername();

        boolean getRememberUsernameSetting();

        void setRememberUsernameSetting(boolean enabled);

        void deleteRememberUserSetting();

        boolean hasPasscodeSetUp();

        boolean hasBiometricsSetUp(Context context);

        boolean shouldTurnOffToDoTheme(Context context);
    }

    /**
     * hasValues reports whether the token holds data; getOrgId and getUsername tell whose token it
     * is.
     */
    interface IRestrictedAccessToken {
        boolean hasValues();

        String getOrgId();

        String getUsername();
    }

    interface IRestrictedAccessTokenLoginListener {
        void onLogin(PatientContext patientContext);

        void onError(String message);
    }

    interface ICreateRestrictedAccessTokenListener {
        void onSuccess();

        void onError(String message);
    }

    /** The user's two-factor authentication settings. */
    interface ITwoFactorInformation {
        /** Whether the user has two-factor authentication turned on. */
        boolean isEnabled();
    }

    Class<? extends Activity> getClassForLogin();

    /**
     * Checks for a token of the type for one organization, whereas getRestrictedAccessToken looks
     * one up by type alone.
     */
    boolean hasRestrictedAccessToken(RestrictedAccessTokenType type, String orgId);

    IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType type);

    /**
     * No return value; the outcome arrives on the listener as onSuccess or as onError with a
     * message.
     */
    void createRestrictedAccessToken(Context context, UserContext userContext, RestrictedAccessTokenType type, String username, ICreateRestrictedAccessTokenListener listener);

    void removeRestrictedAccessToken(UserContext userContext, RestrictedAccessTokenType type, boolean all);

    /**
     * On success the listener receives the PatientContext of the new session.
     */
    void loginWithRestrictedAccessToken(Context context, RestrictedAccessTokenType type, IPhonebookEntry phonebookEntry, IPETheme theme, IRestrictedAccessTokenLoginListener listener);

    boolean hasCurrentRestrictedAccessSession();

    /**
     * Runs asynchronously: the ITwoFactorInformation goes to completeListener and failures go to
     * errorListener.
     */
    void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> completeListener, OnWebServiceErrorListener errorListener);

    Fragment getFragmentForTwoFactorOnboarding(UserContext userContext);

    Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation information);

    Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation information);

    Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, String[] methods, boolean isLogin);
}
