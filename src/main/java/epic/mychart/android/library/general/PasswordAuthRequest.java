package epic.mychart.android.library.general;

/**
 * A login with username and password.
 */
public class PasswordAuthRequest extends AuthRequest {
    /**
     * Same root tag as AuthenticateRequest; the two requests differ only by class.
     */
    public PasswordAuthRequest(String username, String password, String website) {
        super("AuthenticateRequest", username, password, website);
    }
}
