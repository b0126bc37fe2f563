package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;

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

    /** The background of a screen's tab bar. */
    public static Drawable getTabBarBackground(Context context) {
        return new ColorDrawable(ContextCompat.getColor(context, R.color.wp_TabBarBackground));
    }

    /** This device could not be registered with the server. */
    public static void showRegistrationFailedMessage(Context context) {
        Toast.makeText(context, R.string.wp_device_registration_failed, Toast.LENGTH_LONG).show();
    }

    /** An earlier change of the account's devices is still being saved. */
    public static void showOperationInProgressMessage(Context context) {
        Toast.makeText(context, R.string.wp_device_operation_in_progress, Toast.LENGTH_SHORT).show();
    }
}
