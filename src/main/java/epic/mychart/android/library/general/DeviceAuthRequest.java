package epic.mychart.android.library.general;

/**
 * A login of a device set up for passcode or biometric login, with the credentials it stored.
 */
public class DeviceAuthRequest extends AuthRequest {
    /**
     * Root tag DeviceAuthenticateRequest, with the same elements as the other logins.
     */
    public DeviceAuthRequest(String username, String password, String website) {
        super("DeviceAuthenticateRequest", username, password, website);
    }
}
