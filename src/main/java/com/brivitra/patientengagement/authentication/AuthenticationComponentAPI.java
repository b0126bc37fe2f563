/*
 * Puts the authentication component's API in front of the web services and the host's device
 * store. A restricted-access token is fetched from the server and kept on the device as JSON under
 * a key made from the token type; the has, get and remove calls read it back, and login-with-token
 * turns the server's answer into a one-person user and patient session. Two-factor information
 * comes from the server, and the opt-in and onboarding fragments are built from it. The login
 * activity is the component's own or the host's, depending on the flag passed to the constructor.
 */
package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.login.LoginActivity;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorOnboardingFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorOptInFragment;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.Locale;

import epic.mychart.android.library.utilities.AppSession;

/**
 * The authentication component's API, as the library registers it at start-up. The login screen
 * is the component's own (organization cards) under the new login, else the host library's;
 * restricted-access tokens (the COVID status before login) are the server's, kept on the device;
 * the two-factor settings are the server's, shown and changed on the opt-in and onboarding screens;
 * the two-factor screens of login are not there yet, so none is offered.
 */
public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {
    /**
     * Followed by the token type's string form, so each token type has its own stored value.
     */
    private static final String TOKEN_KEY = "RestrictedAccessToken#";
    private final boolean useNewLogin;
    /**
     * Only the success callback of loginWithRestrictedAccessToken writes this field, and it sets
     * it to true.
     */
    private boolean restrictedSession;

    public AuthenticationComponentAPI(boolean useNewLogin) {
        this.useNewLogin = useNewLogin;
    }

    @Override
    public Class<? extends Activity> getClassForLogin() {
        if (useNewLogin) {
            return LoginActivity.class;
        }
        // Under the old login the class comes from the host library's component; if that component
        // is not registered the result is null.
        IMyChartRefComponentAPI host = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        return host == null ? null : host.getClassForOldLogin();
    }

    @Override
    public boolean hasRestrictedAccessToken(RestrictedAccessTokenType type, String orgId) {
        JsonObject token = storedToken(type);
        // Needs a stored token whose OrgId equals the given orgId; with no stored token the answer
        // is false.
        return token != null && StringUtils.isEqual(orgId, token.get("OrgId").getAsString());
    }

    @Override
    public IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType type) {
        JsonObject token = storedToken(type);
        // The returned object reads OrgId and Username from the stored JSON each time it is asked,
        // and hasValues is always true because an object is returned only when a token is stored.
        return token == null ? null : new IRestrictedAccessToken() {
            @Override public boolean hasValues() { return true; }
            @Override public String getOrgId() { return token.get("OrgId").getAsString(); }
            @Override public String getUsername() { return token.get("Username").getAsString(); }
        };
    }

    @Override
    public void createRestrictedAccessToken(Context context, UserContext userContext, RestrictedAccessTokenType type, String username,
                                            ICreateRestrictedAccessTokenListener listener) {
        // The call goes to the Authentication/CreateRestrictedAccessToken service under the
        // "_2021" path for this user's context, passing the username.
        WebService.forContext(userContext, "_2021", "Authentication/CreateRestrictedAccessToken", JsonObject.class)
                .addParameter("Username", username)
                .setCompleteListener(token -> {
                    // The whole server answer is stored as a JSON string, so Token, OrgId and
                    // Username are read back later from that one value; the listener hears of
                    // success only after the write.
                    deviceStore().setDeviceStoredString(TOKEN_KEY + type, token.toString(), true);
                    listener.onSuccess();
                })
                .setErrorListener(error -> listener.onError(error.getMessage()))
                .run();
    }

    @Override
    public void removeRestrictedAccessToken(UserContext userContext, RestrictedAccessTokenType type, boolean all) {
        JsonObject token = storedToken(type);
        // With no stored token there is nothing to send, so neither the server nor the device
        // store is touched.
        if (token != null) {
            // No complete or error listener is attached, so the outcome of the server call is not
            // seen here, and the stored copy is removed in the next step whatever that outcome is.
            WebService.forContext(userContext, "_2021", "Authentication/RemoveRestrictedAccessToken", JsonObject.class)
                    .addParameter("Token", token.get("Token").getAsString()).run();
            deviceStore().removeDeviceStoredString(TOKEN_KEY + type);
        }
    }

    /**
     * Signs in with the stored token to the organization's server: the user sees their own record,
     * with the features and security the server gives the restricted session.
     */
    @Override
    public void loginWithRestrictedAccessToken(Context context, RestrictedAccessTokenType type, IPhonebookEntry phonebookEntry, IPETheme theme,
                                               IRestrictedAccessTokenLoginListener listener) {
        JsonObject token = storedToken(type);
        // A blank phonebook URL falls back to the Interconnect URL, and the result is used both as
        // the base of the service path and as the session's web service URL.
        String url = StringUtils.isNullOrWhiteSpace(phonebookEntry.getUrl()) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : phonebookEntry.getUrl();
        // There is no UserContext here, so the service is set up directly with the full URL and
        // JSON request and response processors.
        new WebService<JsonObject>(true).setUrl(url + "_2021/Authentication/LoginWithRestrictedAccessToken")
                .setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON))
                .setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, JsonObject.class, null))
                .addParameter("Token", token == null ? null : token.get("Token").getAsString())
                .setCompleteListener(answer -> {
                    // The server's two feature values are kept in AppSession under fixed keys
                    // before the session objects are built.
                    AppSession.put("keep_features2020", answer.get("Features2020").getAsLong());
                    AppSession.put("keep_features2021", answer.get("Features2021").getAsLong());
                    // A single object serves as the user, the patient and the patient index, so
                    // the session can see only that user's own record.
                    RestrictedSession session = new RestrictedSession(answer, url);
                    // The user and patients are updated before getContext is called, so the
                    // context passed to the listener is built from this session.
                    ContextProvider.get().updateUser(phonebookEntry, Collections.singletonList(session));
                    ContextProvider.get().updatePatients(phonebookEntry, session, Collections.singletonList(session));
                    restrictedSession = true;
                    listener.onLogin(ContextProvider.get().getContext(phonebookEntry, session, session));
                })
                .setErrorListener(error -> listener.onError(error.getMessage()))
                .run();
    }

    @Override
    public boolean hasCurrentRestrictedAccessSession() {
        return restrictedSession;
    }

    /**
     * The host library's component doubles as the device's string store for tokens.
     */
    private static IMyChartRefComponentAPI deviceStore() {
        return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
    }

    /** The token kept on the device (the server's answer: Token, OrgId, Username), or null. */
    private static JsonObject storedToken(RestrictedAccessTokenType type) {
        // A null or blank stored string means no token; anything else is parsed as a JSON object.
        String stored = deviceStore().getDeviceStoredString(TOKEN_KEY + type, false);
        return StringUtils.isNullOrWhiteSpace(stored) ? null : new JsonParser().parse(stored).getAsJsonObject();
    }

    /** The user of a restricted session, who is also the one patient it may see. */
    private static final class RestrictedSession implements IPEUser, IPEPatient, IPEPatientIndex {
        /**
         * The server's login answer, read field by field by the getters below.
         */
        private final JsonObject answer;
        private final String url;

        RestrictedSession(JsonObject answer, String url) {
            this.answer = answer;
            this.url = url;
        }

        @Override public String getIdentifier() { return answer.get("UserId").getAsString(); }
        /**
         * The WPRID is the same value as the user id.
         */
        @Override public String getWPRID() { return getIdentifier(); }
        @Override public String getUsername() { return answer.get("Username").getAsString(); }
        @Override public String getNickname(Context context, boolean formal) { return getNickname(); }
        @Override public String getNickname() { return answer.get("Name").getAsString(); }
        /**
         * Uses the device's current locale as a language tag, for example "en-US".
         */
        @Override public String getLocaleString() { return Locale.getDefault().toLanguageTag(); }
        @Override public String getDeviceID() { return null; }
        /**
         * True only when the SecurityPoints array holds a string equal to the given point.
         */
        @Override public boolean hasSecurityPoint(String securityPoint) { return answer.getAsJsonArray("SecurityPoints").contains(new JsonPrimitive(securityPoint)); }
        @Override public boolean isTimeout() { return false; }
        /**
         * The same base URL is returned for every URL type, and the same access token below for
         * every token type.
         */
        @Override public String getWebServiceUrl(UrlType urlType) { return url; }
        @Override public String getToken(TokenType tokenType) { return answer.get("AccessToken").getAsString(); }
        @Override public int getColor(Context context) { return Color.GRAY; }
        @Override public int getTextColor(Context context) { return Color.WHITE; }
        @Override public String getNowContextId() { return null; }
        @Override public void setNowContextId(String contextId) { }
        /**
         * The patient's index is taken from the server's PatientIndex field.
         */
        @Override public int getPatientIndex() { return answer.get("PatientIndex").getAsInt(); }
    }

    @Override
    public void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> completeListener,
                                         OnWebServiceErrorListener errorListener) {
        // The answer's Enabled field is wrapped as a lambda ITwoFactorInformation, which reads the
        // value each time isEnabled is called.
        WebService.forContext(userContext, "_2021", "Authentication/GetTwoFactorInformation", JsonObject.class)
                .setCompleteListener(answer -> completeListener.onWebServiceComplete(() -> answer.get("Enabled").getAsBoolean()))
                .setErrorListener(errorListener)
                .run();
    }

    @Override
    public Fragment getFragmentForTwoFactorOnboarding(UserContext userContext) {
        // The onboarding fragment needs only the user context.
        return TwoFactorOnboardingFragment.newInstance(userContext);
    }

    @Override
    public Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation information) {
        // Only the enabled flag is passed on from the information object.
        return TwoFactorOptInFragment.newInstance(userContext, information.isEnabled());
    }

    @Override
    public Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation information) {
        return null;
    }

    @Override
    public Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, String[] methods, boolean isLogin) {
        return null;
    }
}
