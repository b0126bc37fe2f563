package epic.mychart.android.library.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import epic.mychart.android.library.location.interfaces.LocationSettingsCallback;
import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * The device's location as the arrival features and web pages use it.
 */
public final class LocationConfigProvider {
    /** What arrival detection works from: the device's last known location. */
    public static final class Config {
        private final Location location;

        Config(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    private static LocationConfigProvider instance;

    private final Context context;
    private Location currentLocation;

    private LocationConfigProvider(Context context) {
        // Only the application context is held, so the singleton keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    /** The provider of the application the context belongs to. */
    public static synchronized LocationConfigProvider getInstance(Context context) {
        // Called with another application's context, a new provider replaces the old one and its
        // last read location is dropped.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new LocationConfigProvider(context);
        }
        return instance;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Reads the device's last known location again. */
    @SuppressLint("MissingPermission")
    public void refresh() {
        // Without fine location permission the previously read location is kept, not cleared.
        if (!PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        Location best = null;
        // Only enabled providers are asked; the newest fix by time wins, whatever its accuracy.
        for (String provider : manager().getProviders(true)) {
            Location location = manager().getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        // Null when no enabled provider has a fix.
        currentLocation = best;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /** The current location, read again. */
    public Config getConfig() {
        // Each call reads again, so the config always carries the newest known fix.
        refresh();
        return new Config(currentLocation);
    }

    /** Arrival was just turned on: the location is read so the next update can use it. */
    public void onAppointmentArrivalEnabled() {
        refresh();
    }

    /** Whether location is turned on; the user is not asked. */
    public void checkLocationSettings(LocationSettingsCallback callback) {
        // Only enabled or disabled is ever answered here, never a resolution.
        if (manager() != null && manager().isLocationEnabled()) {
            callback.onLocationSettingsEnabled();
        } else {
            callback.onLocationSettingsDisabled();
        }
    }
}
