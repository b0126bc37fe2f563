package epic.mychart.android.library.general;

/**
 * Which terms the user must accept after login.
 */
public enum TermsConditionsEnum {
    /**
     * Nothing needs accepting after login.
     */
    NONE,
    TERMS,
    PROXY
}
