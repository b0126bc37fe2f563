package epic.mychart.android.library.location.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.LocationConfigProvider;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.AppointmentModeUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.StringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * An Android service that monitors the user's physical arrival to an upcoming appointment. When it detects the user's arrival, the AppointmentArrivalService will notify the AppointmentLocationManager to let specified appointments know that the user has arrived.
 */
public class AppointmentArrivalService extends Service implements BeaconConsumer {

    private static final String logTag = AppointmentArrivalService.class.getName();

    private static final String ACTION_STOP_MONITORING = "epic.mychart.android.library.location.stopMonitoringAppointment";
    private static final String ACTION_GEOLOCATION_TRIGGERED = "epic.mychart.android.library.location.geolocationTriggered";

    private static final int FOREGROUND_NOTIFICATION_ID = 18420;

    private long scheduledTimeMillis;
    private TimerTask pendingTask;
    private AtomicBoolean isForeground = new AtomicBoolean(false);
    private Notification foregroundNotification;

    private GeofencingClient geofencingClient;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    private BeaconManager beaconManager;
    private MonitoredForArrivalAppointment pendingBeaconAppointment;

    // binding is not supported
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Sets up the location client and request, and registers the broadcast receiver.
     */
    @Override
    public void onCreate() {

        // create location callback
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
            }
        };
        createLocationRequest();

        // register broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP_MONITORING);
        filter.addAction(ACTION_GEOLOCATION_TRIGGERED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a context-registered receiver must declare whether it is exported.
            // NOT_EXPORTED keeps other apps from sending these actions.
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Unregisters broadcast receiver, removes notifiers, and resets state
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // remove broadcast
        unregisterReceiver(actionReceiver);

        // cancel scheduled stop task
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }

        // cancel beacon monitoring
        if (beaconManager != null) {
            if (beaconManager.isBound(this)) {
                beaconManager.unbind(this);
            }
            beaconManager.removeAllMonitorNotifiers();
            beaconManager = null;
        }

        // reset properties
        foregroundNotification = null;
        pendingBeaconAppointment = null;
        geofencingClient = null;
    }

    // Entry point for the service, the appointment data is passed in the intent
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Cleared on every start so stopServiceIfIdle knows whether startForeground has been
        // called during this command. If it has not, the service must enter the foreground before
        // it can stop itself.
        setInForeground(false);

        // if no intent stop self
        if (intent == null) {
            // A null intent reaches here when the system restarts the sticky service. The service
            // stops only if no stop time has been scheduled.
            return stopServiceIfIdle();
        }

        // get appointment extra
        MonitoredForArrivalAppointment appointment = null;
        String apptData = intent.getStringExtra("appt");
        if (!StringHelper.isNullOrEmpty(apptData)) {
            appointment = new MonitoredForArrivalAppointment(apptData);
        }

        // if no appointment stop the service
        if (appointment == null) {
            return stopServiceIfIdle();
        }

        // if no notification create one
        if (foregroundNotification == null) {
            // Built once and reused by later start commands and by beacon foreground scanning, so
            // they all share one notification under one id.
            foregroundNotification = NotificationUtil.createForegroundNotification(this, AppointmentModeUtil.usesBeacon(appointment));
        }

        // run in the foreground and remember that we did
        startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification);
        setInForeground(true);

        // get the mode of the appointment
        boolean isGeofenceMode = AppointmentModeUtil.usesGeofence(appointment);
        boolean isBeaconMode = AppointmentModeUtil.usesBeacon(appointment);

        // if the mode is unknown then stop the service
        if (!isGeofenceMode && !isBeaconMode) {
            return stopServiceIfIdle();
        }

        // register the geofence, if appointment contains geofence data
        if (isGeofenceMode) {
            // if the appointment already counts as arrived, report it and discontinue processing
            if (appointment.isEligibleForArrival(LocationConfigProvider.getInstance(this).getConfig()) &&
                    appointment.hasArrived()) {

                AppointmentLocationManager.getInstance().handleArrival(this, appointment);
                return stopServiceIfIdle();
            }

            // otherwise register the geofence
            addGeofence(appointment);
        }

        // reschedule if the end time is later than the current one
        long scheduledTime = appointment.getScheduledTime();
        // Only a later scheduled time replaces the stop timer, so one service serving several
        // appointments keeps running until the latest of them. scheduledTimeMillis starts at 0,
        // which stopServiceIfIdle reads as having nothing scheduled.
        if (scheduledTime > scheduledTimeMillis) {

            // cancel any scheduled items if new stop time detected
            if (pendingTask != null) {
                pendingTask.cancel();
            }

            pendingTask = createStopTask();

            // schedule the new service stop call
            Timer timer = new Timer();
            timer.schedule(pendingTask, new Date(scheduledTime));
            // Later compared for equality in stopMonitoring to tell whether the stopped
            // appointment is the one that sets the current stop time.
            scheduledTimeMillis = scheduledTime;
        }

        // if beacon mode is detected register beacon for monitoring
        if (isBeaconMode) {

            // get the beacon manager instance and reset the bindings by rebinding the service
            beaconManager = BeaconManager.getInstanceForApplication(this);
            // Unbinding first forces a new bind, so onBeaconServiceConnect runs again and picks up
            // pendingBeaconAppointment.
            if (beaconManager.isBound(this)) {
                beaconManager.unbind(this);
            }

            // set the beacon type parser and set the background scan behavior
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.setEnableScheduledScanJobs(false);
            // A between-scan period of 0 with 1100 ms scans means scanning is effectively
            // continuous while the app is in the background.
            beaconManager.setBackgroundBetweenScanPeriod(0);
            beaconManager.setBackgroundScanPeriod(1100);

            // scan as a foreground service, sharing the service's notification and id
            beaconManager.enableForegroundServiceScanning(foregroundNotification, FOREGROUND_NOTIFICATION_ID);

            // bind the beacon manager to the current service
            beaconManager.bind(this);
            // Monitoring cannot start until the beacon service connects. The appointment is held
            // here and consumed in onBeaconServiceConnect.
            pendingBeaconAppointment = appointment;
        }

        // Sticky, so the system restarts the service after killing it. The restart arrives with a
        // null intent and is handled at the top of this method.
        return START_STICKY;
    }

    /**
     * Create a task for scheduling the stop of the service
     */
    private TimerTask createStopTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread rather than the main thread. The same
                // foreground-before-stop rule applies here as in stopServiceIfIdle.
                if (isForeground.get()) {
                    stopSelf();
                } else {
                    startForeground(FOREGROUND_NOTIFICATION_ID, NotificationUtil.createForegroundNotification(AppointmentArrivalService.this, false));
                    stopSelf();
                }

                // stop listening for location updates
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
        };
    }

    /**
     * Helper method to check if the service is currently processing appointments and stop itself if it isn't
     */
    private int stopServiceIfIdle() {
        // Zero means no stop task has ever been scheduled. Once one has, the timer task is
        // responsible for stopping the service.
        if (scheduledTimeMillis == 0) {
            if (isForeground.get()) {
                stopSelf();
            } else {
                startForeground(FOREGROUND_NOTIFICATION_ID, NotificationUtil.createForegroundNotification(AppointmentArrivalService.this, false));
                stopSelf();
            }
        }

        return START_NOT_STICKY;
    }

    //region Private Methods

    // Stop monitoring the given appointment
    private void stopMonitoring(MonitoredForArrivalAppointment appointment) {

        // remove beacon if mode is beacon
        if (AppointmentModeUtil.usesBeacon(appointment) && beaconManager != null) {
            // The region is rebuilt from the same appointment data, so it matches the one passed
            // to startMonitoringBeaconsInRegion.
            Region beaconRegion = createRegion(appointment);
            try {
                beaconManager.stopMonitoringBeaconsInRegion(beaconRegion);
            } catch (Exception ignored) {}
        }

        // otherwise, if geofence remove it
        else if (AppointmentModeUtil.usesGeofence(appointment)) {
            removeGeofence(appointment);
        }

        // if we are currently processing the given appointment then we can stop
        if (appointment.getScheduledTime() == scheduledTimeMillis) {
            if (isForeground.get()) {
                stopForeground(true);
            }

            // unbind the beacon manager and stop foreground scanning
            if (beaconManager != null) {
                if (beaconManager.isBound(this)) {
                    beaconManager.unbind(this);
                }
                beaconManager.disableForegroundServiceScanning();
            }
        }
    }

    // Add a geofence for the appointment
    private void addGeofence(MonitoredForArrivalAppointment appointment) {

        // create the geofencing client if needed
        if (geofencingClient == null) {
            this.geofencingClient = LocationServices.getGeofencingClient(this);
        }

        if (geofencingClient != null && PermissionUtil.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.addGeofence(appointment.getGeofence());
            // With ENTER and DWELL initial triggers, the geofence fires immediately if the device
            // is already inside it when registered.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
            geofencingClient.addGeofences(builder.build(), createGeofencePendingIntent(appointment));

            try {
                // Location updates are requested even though the callback does nothing beyond the
                // base class. A SecurityException from a permission revoked in the meantime is
                // swallowed.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } catch(SecurityException e) {}
        }
    }

    // remove geofence monitoring
    private void removeGeofence(MonitoredForArrivalAppointment appointment) {

        if (this.geofencingClient == null) {
            this.geofencingClient = LocationServices.getGeofencingClient(this);
        }

        if (geofencingClient != null && PermissionUtil.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            List<String> list = new ArrayList<>();
            list.add(appointment.getGeofenceRequestId());
            geofencingClient.removeGeofences(list);
        }

    }

    // setup the location request parameters on creation
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Updates arrive every 10 s, and never faster than every 5 s.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    // Create the PendingIntent broadcast when the geofence is triggered
    private PendingIntent createGeofencePendingIntent(MonitoredForArrivalAppointment appointment) {
        Intent intent = new Intent(ACTION_GEOLOCATION_TRIGGERED);
        // Limits delivery to this app's own receiver, which was registered for the same action.
        intent.setPackage(getPackageName());
        intent.putExtra("appt", appointment.serialize());
        // Request code 0 with FLAG_UPDATE_CURRENT gives every geofence the same PendingIntent, and
        // the extra holds whichever appointment registered last. handleGeofenceEvent uses the
        // geofence request id, not this extra. Mutable, so the geofencing service can add the event.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    // get the error message for common geofence errors
    private static String getGeofenceErrorMessage(Context context, int errorCode) {
        Resources resources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return resources.getString(R.string.wp_geofence_not_available_error);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return resources.getString(R.string.wp_geofence_too_many_fence_error);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return resources.getString(R.string.wp_geofence_too_many_pendingintent_error);
            default:
                return resources.getString(R.string.wp_geofence_generic_error);
        }
    }

    // helper method to set foreground (Service's own setForeground is final)
    public void setInForeground(boolean foreground) {
        this.isForeground.set(foreground);
    }

    // Create a beacon region for the appointment
    private Region createRegion(MonitoredForArrivalAppointment appointment) {
        // The serialized appointment is used as the region's unique id, because didEnterRegion
        // rebuilds the appointment from it. Both sides must use the same format.
        String regionIdentifier = appointment.serialize();
        Identifier id1 = Identifier.parse(appointment.getBeaconUuid());
        // A missing major or minor becomes a null identifier, so the region matches any value in
        // that field.
        Identifier id2 = StringHelper.isNullOrEmpty(appointment.getBeaconMajor()) ? null : Identifier.parse(appointment.getBeaconMajor());
        Identifier id3 = StringHelper.isNullOrEmpty(appointment.getBeaconMinor()) ? null : Identifier.parse(appointment.getBeaconMinor());
        return new Region(regionIdentifier, id1, id2, id3);
    }

    // handle the intent to stop monitoring an appointment
    private void handleStopIntent(Context context, Intent intent) {
        // The stop extra "apptstop" carries a serialized appointment, not a bare id, and it is
        // passed to the same constructor.
        if (intent == null) return;

        String stopId = intent.getStringExtra("apptstop");
        if (StringHelper.isNullOrEmpty(stopId))
            return;

        MonitoredForArrivalAppointment appt = new MonitoredForArrivalAppointment(stopId);
        stopMonitoring(appt);
    }

    // handle geofence event confirming arrival
    private void handleGeofenceEvent(Context context, Intent intent) {
        if (intent == null) return;
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event != null) {
            if (event.hasError()) {
                String errorMessage = getGeofenceErrorMessage(AppointmentArrivalService.this, event.getErrorCode());
                Log.e(logTag, errorMessage);
            } else {
                int transition = event.getGeofenceTransition();
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER
                        || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                    List<Geofence> geofences = event.getTriggeringGeofences();
                    // Only the first triggering geofence is reported, even when one event carries
                    // several.
                    if (geofences.size() > 0) {
                        MonitoredForArrivalAppointment appt =
                                AppointmentArrivalMonitoringManager.getAppointment(this, geofences.get(0).getRequestId(), true);
                        AppointmentLocationManager.getInstance().handleArrival(context, appt);
                    }
                }
            }
        }
    }

    // subscribe to broadcast events
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case ACTION_STOP_MONITORING:
                    handleStopIntent(context, intent);
                    break;
                case ACTION_GEOLOCATION_TRIGGERED:
                    handleGeofenceEvent(context, intent);
                    break;
            }
        }
    };
    //endregion

    //region Beacon Consumer Events
    @Override
    public void onBeaconServiceConnect() {
        // Cleared first because every rebind calls this method again. Without it, each entry would
        // be reported once per earlier bind.
        beaconManager.removeAllMonitorNotifiers();
        AppointmentArrivalService service = this;
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                String regionId = region.getUniqueId();
                if(StringHelper.isNullOrEmpty(regionId)) {
                    return;
                }

                MonitoredForArrivalAppointment appt = new MonitoredForArrivalAppointment(regionId);
                AppointmentLocationManager.getInstance().handleArrival(service, appt);
            }

            @Override
            public void didExitRegion(Region region) {}

            @Override
            public void didDetermineStateForRegion(int i, Region region) {}
        });

        if (pendingBeaconAppointment != null) {
            Region region = createRegion(pendingBeaconAppointment);
            try {
                beaconManager.startMonitoringBeaconsInRegion(region);
            } catch (Exception ignored) {}
            // Cleared so a reconnect does not restart monitoring for an appointment that was
            // already handled.
            pendingBeaconAppointment = null;
        }

    }
    //endregion
}
