package epic.mychart.android.library.location.arrivalpermissions;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The screen that sets up what arrival check-in needs from the device.
 */
public final class LocationSettingsFragmentFactory {
    private LocationSettingsFragmentFactory() {
    }

    public static Fragment create(UserContext userContext) {
        // Every setup screen built here is an ArrivalPermissionsFragment.
        return ArrivalPermissionsFragment.newInstance(userContext);
    }
}
