package epic.mychart.android.library.webapp;

import android.content.Context;

/**
 * The portal web session the library's web screens share: whether a screen holds it, and for
 * which organization (0 is the home organization).
 */
public final class WebSessionState {
    private static boolean active;
    private static int orgId;

    private WebSessionState() {
    }

    /**
     * State is static and shared by every screen. Activating replaces the organization of any
     * earlier session.
     */
    public static void activate(Context context, int organization) {
        active = true;
        orgId = organization;
    }

    public static void deactivate(Context context, int organization) {
        // A screen of another organization cannot end the session that is held.
        if (organization == orgId) {
            active = false;
        }
    }

    /** Forgets the session, as at the end of a login. */
    public static void clear(Context context, String sessionToken) {
        // Resets to the home organization 0.
        active = false;
        orgId = 0;
    }

    public static boolean isActive() {
        return active;
    }

    public static int getOrgId() {
        return orgId;
    }
}
