package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * What this device keeps between logins: its id, the credentials stored for passcode and
 * biometric login per organization (encrypted with the organization's device key), the failed
 * passcode count, and a few per-user choices.
 */
public final class DeviceStateUtil {
    /**
     * The instance holds no state; everything lives in PreferenceStore.
     */
    private static final DeviceStateUtil instance = new DeviceStateUtil();

    private DeviceStateUtil() {
    }

    public static DeviceStateUtil getInstance() {
        return instance;
    }

    public Device.PnStatus getPushNotificationStatus() {
        // Push notifications are treated as off until the flag has been stored.
        return PreferenceStore.getBoolean("DeviceState_PushEnabled", false) ? Device.PnStatus.ON : Device.PnStatus.OFF;
    }

    //region device identity

    public static synchronized String getDeviceId() {
        String id = PreferenceStore.getString("DeviceState_DeviceId");
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferenceStore.putString("DeviceState_DeviceId", id);
        }
        return id;
    }

    public static String getDeviceName() {
        // For example, "Google Pixel 6".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** This device, with its push token and key once it is registered with the server for push. */
    public static Device getCurrentDevice() {
        // The push token and device key are null until setDeviceRegistration has stored them.
        return new Device(getDeviceId(), getDeviceName(), MyChartManager.getAppId(), PreferenceStore.getString("DeviceState_PushToken"),
                PreferenceStore.getString("DeviceState_DeviceKey"), getInstance().getPushNotificationStatus());
    }

    /** Keeps this device's push token and the key the server registered it under. */
    public static void setDeviceRegistration(String pushToken, String deviceKey) {
        PreferenceStore.putString("DeviceState_PushToken", pushToken);
        PreferenceStore.putString("DeviceState_DeviceKey", deviceKey);
    }

    //endregion

    //region encrypted values

    private static String encrypt(String alias, String value) {
        try {
            // A fresh random 12-byte IV is made for every value; GCM must never reuse an IV under
            // the same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, a changed value or a different key makes decryption fail instead
            // of returning wrong text.
            cipher.init(Cipher.ENCRYPT_MODE, EncryptionHelper.getKey(alias), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The stored form is "base64(iv):base64(ciphertext+tag)". The Base64 alphabet has no
            // ':', so one split separates the two parts.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The failure is rethrown unchecked, and nothing is stored.
            throw new IllegalStateException(e);
        }
    }

    /** The value, or null when there is none or it can no longer be read (key replaced). */
    private static String decrypt(String alias, String stored) {
        if (stored == null) {
            return null;
        }
        try {
            // A value with no ':' fails on parts[1]. That failure, like a tag mismatch, is caught
            // below and yields null.
            String[] parts = stored.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, EncryptionHelper.getKey(alias), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static void setDeviceStoredString(String key, String value, boolean removeIfValueIsNull) {
        // With a null value nothing is written; the old value stays unless removeIfValueIsNull is
        // set.
        if (value == null) {
            if (removeIfValueIsNull) {
                removeDeviceStoredString(key);
            }
            return;
        }
        // Every device-stored string uses this one key alias, unlike credentials, which use the
        // organization's key.
        PreferenceStore.putString("DeviceState_Stored_" + key, encrypt("MyChart_TokenKey", value));
    }

    /** The stored value; a value marked expired is removed once read. */
    public static String getDeviceStoredString(String key, boolean markExpired) {
        String value = decrypt("MyChart_TokenKey", PreferenceStore.getString("DeviceState_Stored_" + key));
        // The value is read before it is removed, so the caller still gets it this one time.
        if (markExpired) {
            removeDeviceStoredString(key);
        }
        return value;
    }

    public static void removeDeviceStoredString(String key) {
        PreferenceStore.remove("DeviceState_Stored_" + key);
    }

    //endregion

    //region passcode and biometric login

    private static String key(String orgId, String name) {
        // For example, org "123" and "Passcode" give "DeviceState_123_Passcode". A null org id
        // gives "DeviceState_null_Passcode".
        return "DeviceState_" + orgId + "_" + name;
    }

    private static String currentOrgId() {
        // This is null while no web server is set.
        return AppSession.getWebServer() == null ? null : AppSession.getWebServer().getOrgId();
    }

    /**
     * Keeps the user's credentials for passcode login to the organization; the 4-digit passcode
     * unlocks them.
     */
    public static void enablePasscode(String orgId, String username, String password, String passcode) {
        // The credentials are stored first. The failed count restarts at 0 with each new passcode.
        storeCredentials(orgId, username, password);
        PreferenceStore.putString(key(orgId, "Passcode"), encrypt(EncryptionHelper.getOrgKeyAlias(orgId), passcode));
        PreferenceStore.putBoolean(key(orgId, "PasscodeEnabled"), true);
        setFailedPasscodeAttempts(0, orgId);
    }

    private static void storeCredentials(String orgId, String username, String password) {
        // The username is kept as plain text; only the password is encrypted.
        PreferenceStore.putString(key(orgId, "Username"), username);
        PreferenceStore.putString(key(orgId, "Password"), encrypt(EncryptionHelper.getOrgKeyAlias(orgId), password));
        // There is one secondary-login username for all organizations, so the last one stored
        // wins.
        setSecondaryLoginUsername(username);
    }

    public static String getStoredUsername(String orgId) {
        return PreferenceStore.getString(key(orgId, "Username"));
    }

    public static String getStoredPassword(String orgId) {
        return decrypt(EncryptionHelper.getOrgKeyAlias(orgId), PreferenceStore.getString(key(orgId, "Password")));
    }

    public static String getStoredPasscode(String orgId) {
        return decrypt(EncryptionHelper.getOrgKeyAlias(orgId), PreferenceStore.getString(key(orgId, "Passcode")));
    }

    public static boolean isPasscodeEnabled(String orgId) {
        // This needs both the flag and a passcode that still decrypts. If the org key is replaced,
        // passcode login reads as off.
        return PreferenceStore.getBoolean(key(orgId, "PasscodeEnabled"), false) && getStoredPasscode(orgId) != null;
    }

    public static boolean isPasscodeEnabled() {
        return isPasscodeEnabled(currentOrgId());
    }

    public static boolean isPasscodeSetUp(String orgId) {
        return isPasscodeEnabled(orgId) && getStoredUsername(orgId) != null;
    }

    public static int getFailedPasscodeAttempts(String orgId) {
        return PreferenceStore.getInt(key(orgId, "FailedPasscodeAttempts"), 0);
    }

    public static void setFailedPasscodeAttempts(int attempts, String orgId) {
        PreferenceStore.put(key(orgId, "FailedPasscodeAttempts"), attempts);
    }

    /** Turns passcode login off; the credentials go too when biometric login is off. */
    public static void clearPasscode(Context context, String orgId) {
        PreferenceStore.remove(key(orgId, "Passcode"));
        PreferenceStore.remove(key(orgId, "PasscodeEnabled"));
        setFailedPasscodeAttempts(0, orgId);
        // The credentials stay while biometric login still needs them.
        if (!isBiometricEnabled(orgId)) {
            removeCredentials(orgId);
        }
    }

    public static void disablePasscode(Context context) {
        clearPasscode(context, currentOrgId());
    }

    /**
     * Turns biometric login on for the signed-in user; their credentials must be stored, as the
     * passcode set-up does.
     */
    public static void enableBiometric(Context context) {
        // This only sets the flag. isBiometricEnabled stays false until a readable password is
        // stored for the org.
        PreferenceStore.putBoolean(key(currentOrgId(), "BiometricEnabled"), true);
    }

    /** Keeps the user's (verified) credentials, then turns biometric login on. */
    public static void enableBiometric(Context context, String username, String password) {
        storeCredentials(currentOrgId(), username, password);
        enableBiometric(context);
    }

    public static boolean isBiometricEnabled(String orgId) {
        // If the password can't be decrypted, biometric login reads as off even with the flag set.
        return PreferenceStore.getBoolean(key(orgId, "BiometricEnabled"), false) && getStoredPassword(orgId) != null;
    }

    public static boolean isBiometricEnabled() {
        return isBiometricEnabled(currentOrgId());
    }

    public static boolean isBiometricSetUp(String orgId) {
        return isBiometricEnabled(orgId) && getStoredUsername(orgId) != null;
    }

    /** Turns biometric login off; the credentials go too when passcode login is off. */
    public static void disableBiometric(Context context, String orgId) {
        PreferenceStore.remove(key(orgId, "BiometricEnabled"));
        // This runs after the biometric flag is removed, so the credentials go only when neither
        // login remains on.
        if (!isPasscodeEnabled(orgId)) {
            removeCredentials(orgId);
        }
    }

    public static void disableBiometric(Context context) {
        disableBiometric(context, currentOrgId());
    }

    public static void onMaxBiometricAttemptsReached(Context context, String username) {
        disableBiometric(context);
    }

    private static void removeCredentials(String orgId) {
        PreferenceStore.remove(key(orgId, "Username"));
        PreferenceStore.remove(key(orgId, "Password"));
    }

    /**
     * The login component's passcode check for the organization: the count of failed tries
     * after this one, 0 when the passcode is right.
     */
    public static int tryPasscodeLogin(Context context, String orgId, String passcode) {
        if (StringHelper.matches(passcode, getStoredPasscode(orgId))) {
            setFailedPasscodeAttempts(0, orgId);
            return 0;
        }
        // For example, after two failures a third wrong passcode returns 3. Only a right passcode,
        // a new passcode or clearing it resets the count.
        int attempts = getFailedPasscodeAttempts(orgId) + 1;
        setFailedPasscodeAttempts(attempts, orgId);
        return attempts;
    }

    public static String getSecondaryLoginUsername() {
        return PreferenceStore.getString("DeviceState_SecondaryLoginUsername");
    }

    public static void setSecondaryLoginUsername(String username) {
        PreferenceStore.putString("DeviceState_SecondaryLoginUsername", username);
    }

    /** The id the server added this device under for passcode and biometric login. */
    public static void setSecondaryLoginDeviceId(String deviceId) {
        PreferenceStore.putString("DeviceState_SecondaryLoginDeviceId", deviceId);
    }

    /** Removes the login token of the token-based device login. */
    public static void removeSecondaryLoginToken(Context context) {
        removeDeviceStoredString("DeviceLoginToken_" + currentOrgId());
    }

    /** Turns passcode and biometric login off for the current organization. */
    public static void removeSecondaryLoginSettings(Context context) {
        // The passcode is cleared first, so disableBiometric then finds passcode login off and
        // removes the credentials.
        clearPasscode(context, currentOrgId());
        disableBiometric(context);
        PreferenceStore.remove("DeviceState_SecondaryLoginUsername");
    }

    public static String getDeviceLoginToken(String orgId) {
        // The token is read without being removed.
        return getDeviceStoredString("DeviceLoginToken_" + orgId, false);
    }

    public static String getDeviceTokenLoginUsername(String orgId) {
        return getStoredUsername(orgId);
    }

    public static void setPreventSecondaryLoginAlert(String userId) {
        PreferenceStore.putBoolean("DeviceState_PreventSecondaryLoginAlert_" + userId, true);
    }

    //endregion

    //region per-user choices

    public static String getDefaultPersonWprId(String entityId) {
        return PreferenceStore.getString("DeviceState_DefaultPerson_" + entityId);
    }

    public static void setDefaultPersonWprId(String entityId, String wprId) {
        PreferenceStore.putString("DeviceState_DefaultPerson_" + entityId, wprId);
    }

    public static void incrementLoginCounter() {
        PreferenceStore.put("DeviceState_LoginCount", PreferenceStore.getInt("DeviceState_LoginCount", 0) + 1);
    }

    public static void setAppReviewCardDismissed(boolean dismissed) {
        PreferenceStore.putBoolean("DeviceState_AppReviewCardDismissed", dismissed);
    }

    /** The app-review card is shown from the fifth login on until it is dismissed. */
    public static boolean shouldDisplayAppReviewCard() {
        // Login count 4 hides the card and 5 shows it, until it is dismissed.
        return !PreferenceStore.getBoolean("DeviceState_AppReviewCardDismissed", false)
                && PreferenceStore.getInt("DeviceState_LoginCount", 0) >= 5;
    }

    //endregion
}
