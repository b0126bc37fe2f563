package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;

/**
 * Colours of the login screen, and the order its organization cards come in.
 */
public class ColorAlphaUtil {
    /** Hears that an organization's card has to be drawn again (its theme or language changed). */
    public interface OrganizationChangeListener {
        void onOrganizationChanged(OrganizationLogin organization);
    }

    private ColorAlphaUtil() {
    }

    /** The colour with the alpha (0 to 255). */
    public static int applyAlpha(int color, int alpha) {
        // Example: colour 0xFF336699 with alpha 128 gives 0x80336699.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Where the organization's card goes: the organization last signed in to first, the others
     * after it; -1 leaves out an organization whose login is not by username and password.
     */
    public static int getSortIndex(Context context, OrganizationLogin organization) {
        if (!organization.getOrganization().isUsernamePasswordLoginAllowed()) {
            return -1;
        }
        // A null organization id never sorts first, even when no default is stored (also null).
        return organization.getOrganizationId() != null && organization.getOrganizationId().equals(LoginHelper.getDefaultOrganizationId(context)) ? 0 : 1;
    }
}
