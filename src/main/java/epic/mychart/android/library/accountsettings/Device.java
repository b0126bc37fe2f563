package epic.mychart.android.library.accountsettings;

/**
 * A device of the user's, as the server registers it for passcode, biometric and push.
 */
public class Device {

    /** Whether the device gets push notifications. */
    public enum PnStatus {
        ON,
        OFF
    }

    private final String deviceId;
    private final String name;
    private final String applicationId;

    public Device(String deviceId, String name, String applicationId) {
        this.deviceId = deviceId;
        this.name = name;
        this.applicationId = applicationId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
