/*
 * Robolectric tests of appointment arrival. Each test signs in, grants fine and background
 * location and turns location on, then drives the feature through WPAPIAppointmentLocationManager.
 * update asks for the watched appointment and waits for its callback; the
 * AppointmentArrivalService start intent it leaves carries that appointment, serialized, in its
 * "appt" extra, and tests run the service from it by hand. An arrival is simulated through
 * ShadowGeofencingClient.enter or the beacon library's notifiers, and the main looper is idled so
 * posted work runs before the notification or the started screen is checked.
 */
package epic.mychart.android.library.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.R;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.appointments.AppointmentTestSupport;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.models.AppointmentArrivalFeatureStatus;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.location.services.AppointmentArrivalService;
import epic.mychart.android.library.utilities.AppointmentModeUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Arrival check-in through the public api and the arrival screens: choosing the appointment to
 * watch, the monitoring service noticing the arrival, the permissions screen, the feature status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.location",
        shadows = {ShadowGeofencingClient.class, ShadowGeofencingClient.Event.class})
public class AppointmentArrivalTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppointmentTestSupport.signIn();
        // The granted permissions and location being on are what let the status read ENABLED;
        // theFeatureStatusFollowsSetUpAndTheDeviceSettings turns location off and gets
        // MISSING_SETUP_REQUIREMENT instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** Runs an update through the public api; returns the appointment now watched. */
    private IWPAppointment update() {
        // The callback may come later on another thread, so the result and a completion counter
        // sit in atomics and await polls the counter; a callback with null still counts as done,
        // so update can return null.
        AtomicReference<IWPAppointment> watched = new AtomicReference<>();
        AtomicInteger done = new AtomicInteger();
        WPAPIAppointmentLocationManager.updateMonitoredAppointment(app, appointment -> {
            watched.set(appointment);
            done.incrementAndGet();
        });
        LibraryTestSupport.await(() -> done.get() > 0);
        return watched.get();
    }

    @Test
    public void theNextEligibleAppointmentIsWatchedUnlessTheUserBlacklistsIt() {
        AppointmentModeUtil.setAppointmentArrivalEnabled(true);
        // The cast assumes the api hands back a MonitoredForArrivalAppointment; arrival has to be
        // enabled first.
        MonitoredForArrivalAppointment watched = (MonitoredForArrivalAppointment) update();
        assertEquals("2001", watched.getCsn());
        // getNextStartedService pops the oldest recorded start, here the one
        // updateMonitoredAppointment caused; its "appt" string rebuilds to the same csn, 2001.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppointmentArrivalService.class.getName(), service.getComponent().getClassName());
        assertEquals("2001", new MonitoredForArrivalAppointment(service.getStringExtra("appt")).getCsn());

        AtomicInteger updates = new AtomicInteger();
        // The receiver is registered before blacklisting so the update broadcast can't be sent
        // before anyone listens.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.incrementAndGet();
            }
        }, new IntentFilter("APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED"));
        // Blacklisting the watched csn sends the update broadcast; once it has arrived, no
        // appointment is watched any more.
        AppointmentLocationManager.blacklistAppointment(app, "2001");
        LibraryTestSupport.await(() -> updates.get() > 0);
        assertNull(WPAPIAppointmentLocationManager.getMonitoredAppointment(app));
    }

    @Test
    public void theMonitoringServiceNoticesTheArrivalAndTheUserIsNotified() throws Exception {
        AppointmentModeUtil.setAppointmentArrivalEnabled(true);
        update();
        Intent started = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1; the service has to run before the arrival, because enter below
        // returns true only for a request id that addGeofences recorded, so the assertion also
        // proves the service registered this appointment's geofence.
        Robolectric.buildService(AppointmentArrivalService.class, started).create().startCommand(0, 1);

        // the device arrives at the clinic: its geofence fires
        assertTrue(ShadowGeofencingClient.enter(app, new MonitoredForArrivalAppointment(started.getStringExtra("appt")).getGeofenceRequestId()));
        // Runs the work the geofence intent posted; after that, notification 199 carries the
        // correct-time message and the watched appointment has been cleared.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(199);
        assertEquals(app.getString(R.string.wp_geofence_correct_time_dwell_message), shadowOf(notification).getContentText().toString());
        assertNull(WPAPIAppointmentLocationManager.getMonitoredAppointment(app));
    }

    /**
     * On a device the arrival receiver gets the screen in front, which registered it, and starts
     * the check-in screen from it; Robolectric hands it the sender's base context instead.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowFrontScreen extends ShadowContextImpl {
        /**
         * Static because the shadow is made by Robolectric, not the test; the test sets it before
         * the arrival, and any startActivity through a ContextImpl while this shadow is active
         * goes to it, so it must not be null then.
         */
        static Activity front;

        @Implementation
        protected void startActivity(Intent intent, Bundle options) {
            // Forwarding to the chosen activity records the intent on that activity's shadow,
            // which is where the test reads the started check-in screen.
            front.startActivity(intent, options);
        }
    }

    @Test
    @Config(shadows = ShadowFrontScreen.class)
    public void anArrivalWhileTheAppIsOpenShowsTheCheckInScreen() throws Exception {
        AppointmentModeUtil.setAppointmentArrivalEnabled(true);
        update();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AppointmentArrivalService.class, started).create().startCommand(0, 1);
        // the process's foreground tracker, a provider the system creates at start; then the user opens a screen
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Set before the arrival so the receiver's startActivity has a screen to go through.
        ShadowFrontScreen.front = screen.get();
        try {
            assertTrue(ShadowGeofencingClient.enter(app, new MonitoredForArrivalAppointment(started.getStringExtra("appt")).getGeofenceRequestId()));
            shadowOf(Looper.getMainLooper()).idle();
            // Read from the screen's shadow, not the application's, because ShadowFrontScreen
            // routed the start there.
            Intent checkIn = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(AppointmentArrivalCheckInActivity.class.getName(), checkIn.getComponent().getClassName());
            assertEquals("2001", ((CheckInData) checkIn.getParcelableExtra("epic.mychart.android.library.location.checkindata")).getCsn());
            // While the app is open, the check-in screen replaces notification 199, so none is
            // posted.
            assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(199));
        } finally {
            // the app leaves the foreground again (the tracker outlives this test)
            screen.pause().stop();
            // ProcessLifecycleOwner reports the app stopped only after a short delay, so the
            // looper is advanced a second to get past it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void theMonitoringServiceNoticesABeaconArrival() throws Exception {
        AppointmentModeUtil.setAppointmentArrivalEnabled(true);
        update();
        // the visit's department has a beacon the device is to notice
        MonitoredForArrivalAppointment watched = new MonitoredForArrivalAppointment(new org.json.JSONObject(
                new MonitoredForArrivalAppointment(shadowOf(app).getNextStartedService().getStringExtra("appt")).serialize())
                .put("mechanism", "BLUETOOTH_BEACONS").put("uuid", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").put("major", "7").toString());
        // Bluetooth LE is reported present, and binding to BeaconService is answered with the real
        // service's binder, so the beacon library can monitor without a device.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        // the beacon library's scanning service, bound as the system binds it
        android.os.IBinder scanner = Robolectric.buildService(org.altbeacon.beacon.service.BeaconService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, org.altbeacon.beacon.service.BeaconService.class), scanner);
        // The update above already popped its service start while building watched, so the next
        // started service read below is the one this call starts.
        AppointmentArrivalMonitoringManager.startMonitoring(app, watched);
        Robolectric.buildService(AppointmentArrivalService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the device comes near the beacon: the library reports the monitored region entered
        org.altbeacon.beacon.BeaconManager beacons = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(app);
        // The first monitored region is taken as the appointment's; its id2 matches the major
        // value 7 set on watched.
        org.altbeacon.beacon.Region region = beacons.getMonitoredRegions().iterator().next();
        assertEquals("7", region.getId2().toString());
        // Calling each registered notifier stands in for a scan detecting the beacon; the result
        // is the same notification 199 as a geofence arrival.
        for (org.altbeacon.beacon.MonitorNotifier notifier : beacons.getMonitoringNotifiers()) {
            notifier.didEnterRegion(region);
        }
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(199);
        assertEquals(app.getString(R.string.wp_geofence_correct_time_dwell_message), shadowOf(notification).getContentText().toString());
    }

    @Test
    public void thePermissionsScreenTurnsArrivalOn() throws Exception {
        // Opens the setup screen through its deep link and checks that the permissions
        // instructions are among the screen's texts.
        Activity screen = AppointmentTestSupport.launch(WPAPIActivity.makeIntentForActivity("epichttp://appointmentarrival/setup", app));
        assertTrue(AppointmentTestSupport.texts(screen.findViewById(android.R.id.content))
                .contains(app.getString(R.string.wp_appointment_arrival_permissions_activity_instructions)));

        // The enable button finishes the screen with RESULT_OK and turns arrival on.
        screen.findViewById(R.id.wp_enable_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(AppointmentModeUtil.isArrivalEnabled(app));
    }

    @Test
    public void theFeatureStatusFollowsSetUpAndTheDeviceSettings() {
        // Before setup, the status is ONBOARDING_NOT_SHOWN; enabling gives ENABLED, and with
        // location off it becomes MISSING_SETUP_REQUIREMENT.
        assertSame(AppointmentArrivalFeatureStatus.ONBOARDING_NOT_SHOWN, WPAPIAppointmentLocationManager.getArrivalFeatureStatus(app));
        AppointmentModeUtil.setAppointmentArrivalEnabled(true);
        assertSame(AppointmentArrivalFeatureStatus.ENABLED, WPAPIAppointmentLocationManager.getArrivalFeatureStatus(app));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertSame(AppointmentArrivalFeatureStatus.MISSING_SETUP_REQUIREMENT, WPAPIAppointmentLocationManager.getArrivalFeatureStatus(app));
        AppointmentModeUtil.setAppointmentArrivalEnabled(false);
        // Location is still off here, so disabling arrival wins over the missing requirement.
        assertSame(AppointmentArrivalFeatureStatus.DISABLED, WPAPIAppointmentLocationManager.getArrivalFeatureStatus(app));
    }
}
