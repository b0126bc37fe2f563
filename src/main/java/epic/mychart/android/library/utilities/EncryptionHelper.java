package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's secret keys, by alias, for the credentials kept for passcode and biometric login.
 * The keys are kept in the app's private storage, standing in for the device key store, which
 * the JVM host lacks.
 */
public final class EncryptionHelper {
    private static final String STORE = "epic.mychart.android.library.keys";

    private EncryptionHelper() {
    }

    private static SharedPreferences store() {
        return PreferenceStore.getStore(STORE);
    }

    /**
     * The alias depends only on the organization id, so each organization has its own key.
     */
    public static String getOrgKeyAlias(String orgId) {
        return "MyChart_OrgKey_" + orgId;
    }

    /** Makes a new key under the alias, replacing any old one. */
    public static void createKey(String alias, boolean requireAuthentication, Context context) {
        createOrgKey(alias, requireAuthentication);
    }

    public static void createOrgKey(String alias, boolean requireAuthentication) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 256-bit AES key, 32 bytes, stored as Base64 without line breaks; getKey decodes it
            // with the same NO_WRAP flag.
            generator.init(256);
            // apply() updates the in-memory store at once, so a read straight after this call sees
            // the new key.
            store().edit().putString(alias, Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP)).apply();
        } catch (NoSuchAlgorithmException e) {
            // AES key generation is a standard platform algorithm, so its absence is treated as a
            // platform fault, not a caller error.
            throw new IllegalStateException(e);
        }
    }

    /** Makes a key under the alias unless one exists. */
    public static void initializeKey(String alias, boolean requireAuthentication, Context context) {
        // An existing key is kept, so this can run on every start; createKey always replaces.
        if (!store().contains(alias)) {
            createKey(alias, requireAuthentication, context);
        }
    }

    /** The key under the alias, made when there is none. */
    static SecretKey getKey(String alias) {
        String encoded = store().getString(alias, null);
        if (encoded == null) {
            createOrgKey(alias, false);
            // Read again after creating, which relies on apply() having updated the in-memory
            // store.
            encoded = store().getString(alias, null);
        }
        return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }
}
