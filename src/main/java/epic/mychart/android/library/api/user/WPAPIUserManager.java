package epic.mychart.android.library.api.user;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AppSession;

/**
 * The signed-in user's state.
 */
public final class WPAPIUserManager {

    public enum AuthenticationStatus {
        NOT_AUTHENTICATED,
        FULLY_AUTHENTICATED
    }

    private WPAPIUserManager() {
    }

    /**
     * A user counts as signed in once the whole login workflow (two-factor, terms, patients) is
     * done.
     */
    public static AuthenticationStatus getAuthenticationStatus() {
        AuthenticateResponse user = AppSession.getCurrentUser();
        // A user who has started but not finished login counts as NOT_AUTHENTICATED, as does
        // having no user at all.
        return user != null && user.isLoginComplete() ? AuthenticationStatus.FULLY_AUTHENTICATED : AuthenticationStatus.NOT_AUTHENTICATED;
    }
}
