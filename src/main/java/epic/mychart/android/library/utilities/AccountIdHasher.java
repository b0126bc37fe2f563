package epic.mychart.android.library.utilities;

import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes account ids for the places that must not hold them in clear, and reads colour settings.
 */
public final class AccountIdHasher {

    private AccountIdHasher() {
    }

    /** The SHA-256 of the id, in hex. */
    public static String hash(String accountId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(accountId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A colour setting such as "F5EDEF", "#F5EDEF" or "fff5edef"; -1 (white) when unreadable. */
    public static int parseColor(String value) {
        try {
            String color = value.trim();
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
