package epic.mychart.android.library.springboard;

/**
 * A link a visit offers to a feature of the app or of the organization.
 */
public class SpringboardFeatureItem {
    private final String name;
    private final String url;

    /**
     * The name and url are stored as given, null included.
     */
    public SpringboardFeatureItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
