package epic.mychart.android.library.location.interfaces;

import com.google.android.gms.location.LocationSettingsResult;

/**
 * The answer to a check of the device's location settings.
 */
public interface LocationSettingsCallback {
    /** The settings are off, and the user can turn them on through the result's resolution. */
    void onResolutionRequired(LocationSettingsResult locationSettingsResult);

    /**
     * LocationConfigProvider.checkLocationSettings answers only through this or
     * onLocationSettingsDisabled.
     */
    void onLocationSettingsEnabled();

    void onLocationSettingsDisabled();
}
