package epic.mychart.android.library.googlefit;

/**
 * The fitness provider's data the app asks to read, one OAuth scope each.
 */
public enum GoogleFitScope {
    BODY("https://www.googleapis.com/auth/fitness.body.read"),
    ACTIVITY("https://www.googleapis.com/auth/fitness.activity.read"),
    BLOOD_PRESSURE("https://www.googleapis.com/auth/fitness.blood_pressure.read"),
    BLOOD_GLUCOSE("https://www.googleapis.com/auth/fitness.blood_glucose.read");

    private final String scope;

    GoogleFitScope(String scope) {
        this.scope = scope;
    }

    /** The scopes of the readings the app syncs (every kind of flowsheet row it knows). */
    static java.util.List<GoogleFitScope> getEnabledScopes() {
        // Every constant in declaration order, so a new constant is enabled with no other change.
        // The list is fixed-size.
        return java.util.Arrays.asList(values());
    }

    String getScope() {
        return scope;
    }
}
