package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.login.LoginActivity;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * The authentication component's API, as the library registers it at start-up. The login screen
 * is the component's own (organization cards) under the new login, else the host library's;
 * two-factor screens and restricted-access tokens are not there yet, so none is offered.
 */
public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {
    private final boolean useNewLogin;

    public AuthenticationComponentAPI(boolean useNewLogin) {
        this.useNewLogin = useNewLogin;
    }

    @Override
    public Class<? extends Activity> getClassForLogin() {
        if (useNewLogin) {
            return LoginActivity.class;
        }
        IMyChartRefComponentAPI host = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        return host == null ? null : host.getClassForOldLogin();
    }

    @Override
    public boolean hasRestrictedAccessToken(RestrictedAccessTokenType type, String orgId) {
        return false;
    }

    @Override
    public IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType type) {
        return null;
    }

    @Override
    public void createRestrictedAccessToken(Context context, UserContext userContext, RestrictedAccessTokenType type, String username,
                                            ICreateRestrictedAccessTokenListener listener) {
        listener.onError(null);
    }

    @Override
    public void removeRestrictedAccessToken(UserContext userContext, RestrictedAccessTokenType type, boolean all) {
    }

    @Override
    public void loginWithRestrictedAccessToken(Context context, RestrictedAccessTokenType type, IPhonebookEntry phonebookEntry, IPETheme theme,
                                               IRestrictedAccessTokenLoginListener listener) {
        listener.onError(null);
    }

    @Override
    public boolean hasCurrentRestrictedAccessSession() {
        return false;
    }

    @Override
    public void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> completeListener,
                                         OnWebServiceErrorListener errorListener) {
        errorListener.onWebServiceError(new WebServiceFailedException(WebServiceExceptionType.WebServerError, "Two-factor authentication is not available"));
    }

    @Override
    public Fragment getFragmentForTwoFactorOnboarding(UserContext userContext) {
        return null;
    }

    @Override
    public Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation information) {
        return null;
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
