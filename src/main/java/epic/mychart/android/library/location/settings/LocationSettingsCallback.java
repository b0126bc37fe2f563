package epic.mychart.android.library.location.settings;

import com.google.android.gms.location.LocationSettingsResult;

/**
 * The answer to a check of the device's location settings.
 */
public interface LocationSettingsCallback {
    void onLocationSettingsGranted();

    void onLocationSettingsDenied();

    /** The settings can be changed by the user, through the result's resolution. */
    void onLocationSettingsResult(LocationSettingsResult result);
}
