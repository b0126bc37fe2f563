// Stand-in for androidx.biometric.BiometricManager: the device's biometric hardware. The JVM host
// has none; a device with enrolled biometrics is assumed, and a test may say otherwise.
package androidx.biometric;

import android.content.Context;

public class BiometricManager {
    public static final int BIOMETRIC_SUCCESS = 0;
    public static final int BIOMETRIC_ERROR_NONE_ENROLLED = 11;

    private static int status = BIOMETRIC_SUCCESS;

    private BiometricManager() {
    }

    /**
     * Ignores the context and queries no hardware, unlike the library.
     */
    public static BiometricManager from(Context context) {
        return new BiometricManager();
    }

    public int canAuthenticate() {
        return status;
    }

    /** Sets what the device's biometrics answer (a test's device). */
    public static void setDeviceStatus(int deviceStatus) {
        status = deviceStatus;
    }
}
