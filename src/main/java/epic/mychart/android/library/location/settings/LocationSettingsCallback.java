package epic.mychart.android.library.location.settings;

import com.google.android.gms.location.LocationSettingsResult;

/**
 * The answer to a check of the device's location settings, under the names the web screens
 * use; the check itself answers through {@link epic.mychart.android.library.location.interfaces.LocationSettingsCallback}.
 */
public interface LocationSettingsCallback extends epic.mychart.android.library.location.interfaces.LocationSettingsCallback {
    void onLocationSettingsGranted();

    void onLocationSettingsDenied();

    /** The settings can be changed by the user, through the result's resolution. */
    void onLocationSettingsResult(LocationSettingsResult result);

    /**
     * These defaults forward the check's answers, so implementers provide only the three methods
     * above.
     */
    @Override
    default void onResolutionRequired(LocationSettingsResult locationSettingsResult) {
        onLocationSettingsResult(locationSettingsResult);
    }

    @Override
    default void onLocationSettingsEnabled() {
        onLocationSettingsGranted();
    }

    @Override
    default void onLocationSettingsDisabled() {
        onLocationSettingsDenied();
    }
}
