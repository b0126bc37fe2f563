package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

import java.util.List;

/**
 * The video-visit section's requests: the visit's links to other features.
 */
public interface VideoVisitListener {
    /**
     * Callers may pass an empty list, as the get-ready section does.
     */
    void onFeatureEvent(CustomFeature feature, List<SpringboardFeatureItem> features);
}
