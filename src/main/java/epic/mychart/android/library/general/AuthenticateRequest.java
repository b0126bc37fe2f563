package epic.mychart.android.library.general;

/**
 * A re-authentication of the signed-in user with their password.
 */
public class AuthenticateRequest extends AuthRequest {
    /**
     * Uses the same root tag, AuthenticateRequest, as a password login.
     */
    public AuthenticateRequest(String username, String password, String websiteName) {
        super("AuthenticateRequest", username, password, websiteName);
    }
}
