package epic.mychart.android.library.personalize;

/**
 * The user's personalization (nicknames and photos of their persons), loaded by the
 * personalize screen.
 */
public final class PersonalizeManager {
    /**
     * Static, so the value lasts for the process, not for one screen.
     */
    private static boolean initialized;

    private PersonalizeManager() {
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
