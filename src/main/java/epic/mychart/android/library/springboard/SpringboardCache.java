package epic.mychart.android.library.springboard;

import java.util.List;

/**
 * The springboard's features for the current person, kept until something they depend on changes.
 */
public final class SpringboardCache {
    /**
     * Null means not built yet. An empty list is a built result with no features.
     */
    private static List<BaseFeatureType> features;

    private SpringboardCache() {
    }

    static List<BaseFeatureType> getFeatures() {
        return features;
    }

    static void setFeatures(List<BaseFeatureType> list) {
        features = list;
    }

    public static void clear() {
        features = null;
    }
}
