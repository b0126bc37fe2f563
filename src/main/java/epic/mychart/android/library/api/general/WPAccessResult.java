package epic.mychart.android.library.api.general;

/**
 * Whether the current person may open a feature, and why not.
 */
public enum WPAccessResult {
    /**
     * Every value other than ACCESS_ALLOWED names why the feature cannot open.
     */
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    MENUS_NOT_LOADED,
    UNKNOWN_ERROR
}
