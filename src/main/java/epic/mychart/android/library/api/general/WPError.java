package epic.mychart.android.library.api.general;

/**
 * An error reported by the library to the host app.
 */
public class WPError {
    private final String message;

    public WPError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The message is kept as given, so a null message prints as "WPError: null".
        return "WPError: " + message;
    }
}
