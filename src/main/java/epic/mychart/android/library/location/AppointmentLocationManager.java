package epic.mychart.android.library.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.FutureAppointmentsResponse;
import epic.mychart.android.library.customobjects.HttpResponse;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.location.models.AppointmentArrivalFeatureStatus;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.pushnotifications.PushNotificationUtil;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.AppointmentModeUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.UriUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility for managing appointment arrival
 */
public final class AppointmentLocationManager {
    /**
     * Update listener
     */
    public interface UpdateListener {
        /**
         * Called when the update is complete
         * @param appt the appointment we're now monitoring
         */
        void didFinishUpdate( IWPAppointment appt );
    }

    //an arrival that was detected but couldn't be processed yet. it is handled on the next update.
    private static MonitoredForArrivalAppointment pendingAppointment;

    /**
     * Self arrival mechanisms supported by the app
     */
    public static enum SelfArrivalMechanism {
        /**
         * Self arrival using the persistent geolocation monitoring
         */
        GEOLOCATION( 1 ),
        /**
         * Self arrival using bluetooth beacons
         */
        BLUETOOTH_BEACON( 2 ),
        /**
         * Self arrival by user without a geofence nor beacon
         */
        USER_INITIATED_SELF_ARRIVAL( 3 );

        private int _value;
        SelfArrivalMechanism(int i) {
            _value = i;
        }

        public int getValue() {
            return _value;
        }
    }


    private static final AppointmentLocationManager instance = new AppointmentLocationManager();

    /** The manager the monitoring service reports arrivals to. */
    public static AppointmentLocationManager getInstance() {
        return instance;
    }

    /** An arrival the monitoring service detected, handed to the arrival handler. */
    public void handleArrival(Context context, MonitoredForArrivalAppointment monitoredAppt) {
        getArrivalHandler().onArrivalDetected(context, monitoredAppt);
    }

    /**
     * Chooses the appointment to watch again, e.g. after one was canceled, from the library's
     * own context (so no setup screen opens). When forced, an update still marked as running
     * is ended first.
     */
    public static void updateMonitoring(boolean force) {
        if (force) {
            setUpdateInProgress(false);
        }
        if (MyChartManager.applicationContext != null) {
            refreshMonitoring(MyChartManager.applicationContext);
        }
    }

    //true while an update is in progress
    private static final AtomicBoolean updateInProgress = new AtomicBoolean(false);
    //an arrival flow is in progress (user needs to be alerted, arrival details are shown, ect).
    protected static final AtomicBoolean arrivalInProgress = new AtomicBoolean(false);

    //If an update is currently in progress, this listener will be notified when the update is complete.
    private static UpdateListener updateListener = createNoOpListener();

    //the listener to notify of the result of the checkin workflow
    private static CheckInListener checkInListener;


    private static ArrivalHandler defaultArrivalHandler = new ArrivalHandler() {
        @Override
        public void onArrivalDetected(Context context, MonitoredForArrivalAppointment monitoredAppt) {
            if (monitoredAppt != null) {
                // handle the arrival notification
                handleArrivalUpdate(context, monitoredAppt);
            }
        }
    };

    private static ArrivalHandler arrivalHandler;

    /**
     * Set that an update is in progress, even though one wasn't started through the AppointmentLocationManager. in this case, runUpdate will fail in tryBeginUpdate() until this update finishes
     * @param inProgress true if an update is currently in progress
     */
    public static void setUpdateInProgress(boolean inProgress) {
        // Overrides the flag unconditionally. Setting false while another update runs lets a
        // second update begin.
        updateInProgress.set(inProgress);
    }

    public static void setArrivalHandler(@Nullable ArrivalHandler arrivalHandler) {
        AppointmentLocationManager.arrivalHandler = arrivalHandler;
    }

    /**
     * Handles an arrival at the given appointment, either by showing the checkin flow or by posting a notification
     * @param context the context
     * @param monitoredAppt the arrived appointment
     */
    public static void checkArrival( final Context context, MonitoredForArrivalAppointment monitoredAppt ) {

        // Any pending arrival is discarded before this arrival is processed, so it is not handled
        // twice on the next update.
        setPendingAppointment(null);

        boolean fullyAuthenticated =  WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;

        //check whether the app is currently in the foreground
        boolean appInForeground = MyChartManager.isAppInForeground();

        //get appt csn and identifier
        String matchedCsn = monitoredAppt.getMatchedCsn();
        String matchedApptFhirID = monitoredAppt.getPatientIdentifier();

        //without full authentication the checkin flow can't be shown, so just notify the user of the arrival
        if (!fullyAuthenticated) {
            // Unauthenticated users always get the normal dwell message, whatever the csn.
            showArrivalNotification(context, monitoredAppt, matchedCsn, false);
            return;
        }

        //check to see if we could get the user identifier
        String userIdentifier = null;
        // Only the first user of the current context is compared against the appointment's patient
        // identifier. get(0) assumes the user list is non-empty.
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getUsers() != null && ContextProvider.get().getContext().getUsers().get(0) != null) {
            userIdentifier = ContextProvider.get().getContext().getUsers().get(0).getIdentifier();
        }


        boolean hasValidMatchedCsn = (!StringHelper.isNullOrEmpty(matchedCsn) && PushNotificationUtil.isValidCsn(matchedCsn));

        // The comparison ignores case. If either side is null or empty, the identifier counts as
        // not matching.
        boolean hasValidIdentifier = (!StringHelper.isNullOrEmpty(userIdentifier) && !StringHelper.isNullOrEmpty(matchedApptFhirID) && userIdentifier.equalsIgnoreCase(matchedApptFhirID));


        //if app currently in foreground
        if (appInForeground) {

            //if appointment is missing appt csn, just show the arrival notification as usual
            if (!hasValidMatchedCsn) {
                showArrivalNotification(context, monitoredAppt, matchedCsn, true);

                //matched csn is valid, check to make sure we got a valid user identifier. if both valid and match, then we have to launch the interstitial UI
            } else if (hasValidIdentifier) {

                //an activity can launch the checkin flow directly, otherwise pass it off to ui components
                if ((context instanceof AppCompatActivity || context instanceof Activity)) {
                    final WPAppointmentSelfArrivalMechanism arrivalMechanism = monitoredAppt.getSelfArrivalMechanism();

                    // The boolean flags come from the appointment's own mechanism. The true marks
                    // the intent as coming from a notification.
                    final Intent intent = createCheckInIntent(context, monitoredAppt.getCsn(), monitoredAppt.getDisplayTime(), monitoredAppt.getPatient(), arrivalMechanism == WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS, arrivalMechanism == WPAppointmentSelfArrivalMechanism.USER_INITIATED, true, monitoredAppt);

                    if (intent != null) {
                        context.startActivity(intent);
                    }

                    //we cannot launch an intent from here, pass off to ui components
                } else {
                    //inform the main activity that arrival was detected
                    Intent arrivalIntent = new Intent("epic.mychart.android.library.location.ARRIVED");
                    arrivalIntent.putExtra("appt", monitoredAppt.serialize());

                    context.sendOrderedBroadcast(arrivalIntent, null);
                }
            }

            //app in background
        } else {

            //if the csn isn't valid, just show a simple arrived notification
            if (!hasValidMatchedCsn) {
                showArrivalNotification(context, monitoredAppt, matchedCsn, true);

                //csn is valid, only notify if the user is the same
            } else if (hasValidIdentifier) {
                showArrivalNotification(context, monitoredAppt, matchedCsn, false);
            }
        }
    }

    /**
     * Fetches future appointments for every eligible account, then selects the next appointment to monitor.
     * @param context the context
     */
    private static void fetchFutureAppointments(final Context context) {
        // Keys are account indexes. Every eligible account gets its entry before any request
        // starts, so the map size equals the number of callbacks to wait for. For example, 3
        // accounts with 2 eligible gives size 2, and the second callback to finish triggers
        // selection.
        final Map<Integer, ArrayList<Appointment>> futureAppts = new ConcurrentHashMap<>();
        //start with an empty list for every eligible account; they are filled in by the service callbacks.
        //every entry is added up front so the finished callbacks can be counted
        for (int i = 0; i < AppSession.getAccountCount(); i++) {
            if (AppointmentModeUtil.isArrivalSupported(AppSession.getPatientForIndex(i))) {
                futureAppts.put(i, new ArrayList<Appointment>());
            }
        }

        // With no eligible account there is nothing to fetch, so monitoring is cleared and the
        // update is finished here, because no callback would otherwise end it.
        if (futureAppts.size() > 0) {
            //fetch appts from across users
            final AtomicInteger taskCounter = new AtomicInteger(0);
            final AtomicBoolean foundError = new AtomicBoolean(false);
            for (final Integer index : futureAppts.keySet()) {

                AppointmentService.getFutureAppointments(index.intValue(), new AppointmentService.ResponseListener() {

                    @Override
                    public void onResponse(String result) {
                        try {
                            //read the future appts response
                            FutureAppointmentsResponse appts = new FutureAppointmentsResponse();
                            appts.parse(XmlParserUtil.createParser(result), "GetFutureAppointmentsResponse");

                            //add them to the map of appts grouped by user index
                            futureAppts.get(index).addAll(appts.getAppointments());

                        } catch (XmlPullParserException ex) {

                        } catch (IOException ex) {

                        }

                        // Counts successes and failures together; only the last callback to
                        // finish, whichever kind it is, decides between selecting an arrival and
                        // showing the server error. A parse failure is swallowed and counts as a
                        // success with no appointments for that account.
                        if (taskCounter.incrementAndGet() == futureAppts.size()) {
                            if (!foundError.get()) {

                                selectNextArrival(context, futureAppts);

                            } else {
                                showServerError(context);
                            }
                        }
                    }

                    @Override
                    public void onError(HttpResponse errorResponse) {
                        foundError.set(true);

                        // The error callback must bump the same counter as onResponse, otherwise a
                        // failed account would keep the total from ever reaching the map size and
                        // the update would never finish.
                        if (taskCounter.incrementAndGet() == futureAppts.size()) {
                            showServerError(context);
                        }
                    }
                });
            }


        } else {
            AppointmentArrivalMonitoringManager.clearMonitoredAppointments(context);

            notifyMonitoredAppointmentUpdated(context, null);
        }
    }

    /**
     * Marks that an arrival is in progress.
     * @return true if an arrival was already in progress
     */
    public static boolean beginArrivalMonitoring() {
        // Returns the previous value, so a caller that gets false is the one that started the
        // arrival flow.
        return arrivalInProgress.getAndSet(true);
    }


    /**
     * Updates the monitored appointment information, notifying the currently registered update listener when done.
     * @param context the context
     */
    public static void refreshMonitoring(Context context) {
        runUpdate(context, updateListener);
    }

    private static void selectNextArrival( final Context context, final Map<Integer, ArrayList<Appointment>> futureAppts ) {
        // Only blacklisted csns that still match a future appointment are written back below.
        // Entries for appointments no longer returned are thereby pruned.
        final Set<String> arrivalBlacklist = PreferenceStore.getStringSet("wp_arrival_blacklist");

        //blacklisted csns that still belong to a future appointment
        final Set<String> toRemove = new HashSet<>();

        //figure out which appointment has the next arrival time
        Appointment nextAppt = null;
        // Stays -1 when nothing is eligible; beginArrivalFlow then sees a null appointment and
        // never uses the index.
        int apptIndex = -1;

        // Each account's list is scanned only up to its first eligible appointment, because lists
        // are assumed sorted by time. The earliest of those per-account candidates wins. Ties keep
        // the first account iterated.
        for (final Integer index : futureAppts.keySet()) {
            for (final Appointment appt : futureAppts.get(index)) {
                if (arrivalBlacklist.contains(appt.getCsn())){
                    toRemove.add(appt.getCsn());
                    continue;
                }
                if (AppointmentModeUtil.isEligibleForArrival(appt)) {
                    //appts are already sorted by time, so the first time in each queue is the next on
                    if (nextAppt == null || appt.getDateTimeWithTime().before(nextAppt.getDateTimeWithTime())){
                        nextAppt = appt;
                        apptIndex = index;
                    }
                    break;
                }
            }
        }

        PreferenceStore.putStringSet("wp_arrival_blacklist", toRemove);

        beginArrivalFlow(context, nextAppt, apptIndex);
    }

    private static void showServerError(Context context) {
        AppointmentArrivalMonitoringManager.clearMonitoredAppointments(context);

        notifyMonitoredAppointmentUpdated(context, null);

        boolean fullyAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;

        if (!fullyAuthenticated) {
            // The toast shows only when the user is not fully authenticated; authenticated users
            // get just the cleared state.
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clear the checkin listener
     */
    public static void clearCheckInListener() {
        checkInListener = null;
    }

    /**
     * Assigns a listener to the checkInflow, used to determine the result.
     * @param listener the listener
     */
    public static void setCheckInListener(CheckInListener listener) {
        AppointmentLocationManager.checkInListener = listener;
    }

    public interface ArrivalHandler {
        /**
         * Called any time arrival is detected
         * @param context the context
         * @param monitoredAppt the monitored appt the user is near
         */
        void onArrivalDetected(Context context, MonitoredForArrivalAppointment monitoredAppt);
    }

    /**
     * An interface to be used to notify the caller of the result of the checkin workflow. It is the callers responsibility to register and unregister this listener
     */
    public interface CheckInListener {
        //Called when the checkin workflow finishes. Check the arrivalStatus field to see the result of the workflow
        void didFinishCheckInWorkflow(IWPAppointment.WPAppointmentArrivalStatus arrivalStatus);

        //Called when the checkin workflow was canceled
        void didCancelCheckInWorkflow();
    }


    /**
     * Handle the arrival notification. This could be showing the arrival notification or launching the checkin UI
     * @param context the context to present the UI on
     * @param arrivedAppt the arrived appointment
     */
    public static void handleArrivalUpdate(Context context, MonitoredForArrivalAppointment arrivedAppt) {
        // Arrivals outside the arrival window are ignored without clearing the tray notification.
        if (arrivedAppt != null && arrivedAppt.isWithinArrivalWindow()) {
            //clear the bluetooth beacon/location notification currently in the tray
            AppointmentArrivalMonitoringManager.clearArrivalNotification(context, arrivedAppt);
            checkArrival(context, arrivedAppt);
        }
    }

    private static void showArrivalNotification(Context context, MonitoredForArrivalAppointment matchedAppt, String ackCsn, boolean showErrorAlert) {
        String title = context.getString(R.string.app_name);
        String message = showErrorAlert ? context.getString(R.string.wp_geofence_wrong_provider_error) : context.getString(R.string.wp_geofence_correct_time_dwell_message);
        Intent resultIntent = UriUtil.createAppointmentIntent(context, ackCsn, "");

        resultIntent.putExtra("epic.mychart.android.library.device.notificationactivity#arrivedappt", matchedAppt.serialize());

        // The fixed id 199 with FLAG_UPDATE_CURRENT means a later arrival notification replaces
        // the earlier one instead of stacking.
        NotificationUtil.showNotification(context, title, message, 199, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //now that a notification was posted, the arrival has been handled
        setArrivalInProgress(false);
    }

    public static void setPendingAppointment(MonitoredForArrivalAppointment pendingAppointment) {
        AppointmentLocationManager.pendingAppointment = pendingAppointment;
    }

    public static void setArrivalInProgress(boolean inProgress) {
        arrivalInProgress.set(inProgress);
    }

    /**
     * Attempts to begin an update. If an update is already in progress, this call will fail and the return value will be false
     * @return true if the update was allowed to begin, false otherwise
     */
    public static boolean tryBeginUpdate() {
        // Atomic check-and-set, so of two concurrent callers exactly one gets true. Every path
        // after a true result has to end in notifyMonitoredAppointmentUpdated or completeUpdate,
        // which reset this flag; otherwise later updates are refused.
        return updateInProgress.compareAndSet(false, true);
    }

    /**
     * Runs the update protocol. checks the pending appointment to see if we have a pending arrival, and if so, handles it. Otherwise, updates the currently monitored appointment.
     * @param context the context
     * @param listener the listener. If the update was allowed to begin, this will be registered as the outstanding updateListener. If not, this listener will go unused.
     */
    public static void runUpdate(Context context, UpdateListener listener) {
        //only run if no other update is in progress
        if (!tryBeginUpdate()) {
            // The caller's listener is dropped here and never notified.
            return;
        }

        //check user authentication before toggling monitoring. If the user isnt logged in, there's no need to run this.
        boolean fullAuth = WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;
        if (!fullAuth) {
            // Finishing the update here also clears updateInProgress; the listener is still the
            // previously registered one, not the one passed in.
            notifyMonitoredAppointmentUpdated(context, null);
            return;
        }

        //if there are no accounts, there is nothing to load
        if (AppSession.getAccountCount() == 0) {
            notifyMonitoredAppointmentUpdated(context, AppointmentArrivalMonitoringManager.getMonitoredAppointment(context));
            return;
        }

        //if the user doesn't have permission for geolocation monitoring, stop monitoring
        if (WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(context) != WPAccessResult.ACCESS_ALLOWED) {
            // The listener is notified with the current monitored appointment before monitoring is
            // stopped.
            notifyMonitoredAppointmentUpdated(context, AppointmentArrivalMonitoringManager.getMonitoredAppointment(context));
            //clear out previous monitored ids, as well as any pending arrival
            AppointmentArrivalMonitoringManager.stopMonitoring(context);
            return;
        }

        //verify the pending appointment is still valid as a pending arrival, processing it immediately if it is
        if (pendingAppointment != null) {

            //get appt csn and identifier
            String matchedCsn = pendingAppointment.getMatchedCsn();
            String matchedApptFhirID = pendingAppointment.getPatientIdentifier();

            //check to see if we could get the user identifier
            String userIdentifier = null;
            if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getUsers() != null && ContextProvider.get().getContext().getUsers().get(0) != null) {
                userIdentifier = ContextProvider.get().getContext().getUsers().get(0).getIdentifier();
            }


            boolean hasValidMatchedCsn = (!StringHelper.isNullOrEmpty(matchedCsn) && PushNotificationUtil.isValidCsn(matchedCsn));

            boolean hasValidIdentifier = (!StringHelper.isNullOrEmpty(userIdentifier) && !StringHelper.isNullOrEmpty(matchedApptFhirID) && userIdentifier.equalsIgnoreCase(matchedApptFhirID));


            //if we have both a valid matched csn and identifier, handle the arrival. either way discard the pending appointment
            if (hasValidMatchedCsn && hasValidIdentifier) {
                //act on the arrival
                getArrivalHandler().onArrivalDetected(context, pendingAppointment);

                //clear pending appointment
                setPendingAppointment(null);

                //since the update likely didnt do anything, just notify the previously registered listener that an update was "completed"
                notifyMonitoredAppointmentUpdated(context, null);

                return;
            }

            //the pending appointment isn't valid. continue with the update like usual
            setPendingAppointment(null);
        }

        //setup the listener to receive the update finished callback
        updateListener = listener;

        // The location config is refreshed only when arrival is enabled. monitorAppointment reads
        // its current location later.
        if (AppointmentModeUtil.isArrivalEnabled(context)) {
            LocationConfigProvider.getInstance(context).refresh();
        }

        fetchFutureAppointments(context);
    }

    /**
     * Stores the arrival monitoring results
     * @param context the context
     * @param appt the raw appointment
     * @param typeIndex the account index of the appointment
     */
    public static void monitorAppointment(Context context, Appointment appt, int typeIndex) {
        MonitoredForArrivalAppointment monitoredAppt = new MonitoredForArrivalAppointment(appt, typeIndex);

        // The update is finished before the arrival check or monitoring start, so listeners
        // receive the appointment even if arrival handling follows.
        notifyMonitoredAppointmentUpdated(context, monitoredAppt);

        //if the user has already arrived, dont need to add any geofences
        if (AppointmentModeUtil.canMonitor(monitoredAppt)
                && monitoredAppt.isNearby(LocationConfigProvider.getInstance(context).getCurrentLocation())
                && monitoredAppt.isWithinArrivalWindow()) {

            getArrivalHandler().onArrivalDetected(context, monitoredAppt);

        } else {
            //update appointment so its geofence can be added
            AppointmentArrivalMonitoringManager.startMonitoring(context, monitoredAppt);
        }
    }

    /**
     * Get the best arrival handler to use
     * @return the best arrival handler
     */
    public static ArrivalHandler getArrivalHandler() {
        // A null custom handler falls back to the default, which forwards non-null arrivals to
        // handleArrivalUpdate.
        return arrivalHandler == null ? defaultArrivalHandler : arrivalHandler;
    }

    public static void notifyMonitoredAppointmentUpdated(Context context, MonitoredForArrivalAppointment monitoredAppt) {
        Intent update = new Intent("APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(update);

        //mark that the update finished, successfully or not
        setUpdateInProgress(false);

        if (updateListener != null) {
            updateListener.didFinishUpdate(monitoredAppt);
        }

        // The listener fires once per update; it is replaced so a later update cannot call it
        // again.
        updateListener = createNoOpListener();
    }

    /**
     * Complete the pending update. Notifies the registered listener and clears both arrivalInProgress and updateInProgress
     * @param context the context
     */
    public static synchronized void completeUpdate(Context context) {
        //since the update likely didnt do anything, just notify the previously registered listener that an update was "completed"
        if (updateListener != null) {
            updateListener.didFinishUpdate(AppointmentArrivalMonitoringManager.getMonitoredAppointment(context));
        }

        //replace the existing listener with a no-op implementation. if someone else registers, they have to do it again separately
        updateListener = createNoOpListener();

        //the arrival has been handled
        setArrivalInProgress(false);

        //mark that the update completed
        setUpdateInProgress(false);
    }

    private static UpdateListener createNoOpListener() {
        return new UpdateListener() {
            @Override
            public void didFinishUpdate(IWPAppointment appt) {
            }
        };
    }


    /**
     * Begin the arrival workflow for the given appointment. This may involve starting the setup activity or monitoring the appointment.
     *
     * @param context the context
     * @param appt the appointment to monitor
     * @param typeIndex the account index
     */
    public static void beginArrivalFlow(Context context, Appointment appt, int typeIndex) {
        //clear any previous monitored appointments
        AppointmentArrivalMonitoringManager.clearMonitoredAppointments(context);

        if (appt == null) {
            //nothing to monitor, finish the update
            notifyMonitoredAppointmentUpdated(context, null);

            return;
        }

        boolean onboardingComplete = AppointmentModeUtil.isOnboardingComplete();
        // Onboarding UI can only be launched from an Activity. A non-Activity context with
        // onboarding incomplete falls through to the enabled check.
        boolean isOnboarding = !onboardingComplete && context instanceof Activity;

        if (isOnboarding) {
            // This branch does not finish the update, so updateInProgress stays set until the
            // setup flow reports back, for example through completeUpdate.
            context.startActivity(AppointmentArrivalSetupActivity.makeIntent(context,
                    ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser()),
                    appt,
                    typeIndex));

            //otherwise, check requirements and monitor nearby appointments

        } else if (!AppointmentModeUtil.isArrivalEnabled(context)) {
            //arrival isn't enabled, finish the update
            notifyMonitoredAppointmentUpdated(context, null);

        } else {
            monitorAppointment(context, appt, typeIndex);
        }
    }

    /**
     * The user finished the arrival setup the appointment screen opened: the update that waited
     * for it ends, and monitoring is chosen again.
     */
    public static void onArrivalSetupComplete(Activity activity) {
        completeUpdate(activity);
        refreshMonitoring(activity);
    }

    /**
     * Gets the status of the appointment arrival feature
     *
     * @param context the current context
     * @return the status of the appointment arrival feature
     */
    public static AppointmentArrivalFeatureStatus getArrivalFeatureStatus(Context context) {
        // Order matters: enabled wins over every other status, and incomplete onboarding is
        // reported before a missing setup requirement.
        if (AppointmentModeUtil.isArrivalEnabled(context)) {
            return AppointmentArrivalFeatureStatus.ENABLED;

        } else if (!AppointmentModeUtil.isOnboardingComplete()) {
            return AppointmentArrivalFeatureStatus.ONBOARDING_NOT_SHOWN;

        } else if (AppointmentModeUtil.isMissingSetupRequirement()) {
            return AppointmentArrivalFeatureStatus.MISSING_SETUP_REQUIREMENT;

        } else {
            return AppointmentArrivalFeatureStatus.DISABLED;
        }
    }

    /**
     * Gets the checkin listener. This will be notified when the checkin flow finishes or is canceled by the user
     * @return the checkin listener
     */
    @Nullable
    public static CheckInListener getCheckInListener() {
        return checkInListener;
    }

    public static Intent createCheckInIntent(Context context, String matchedCsn, Date displayTime, @Nullable PatientAccess patient, boolean isBluetoothArrival, boolean isUserInitiatedSelfArrival) {
        // The short form reports not-from-notification and passes no monitored appointment.
        return createCheckInIntent(context, matchedCsn, displayTime, patient, isBluetoothArrival, isUserInitiatedSelfArrival, false, null);
    }

    public static Intent createCheckInIntent(Context context, String matchedCsn, Date displayTime, @Nullable PatientAccess patient, boolean isBluetoothArrival, boolean isUserInitiatedSelfArrival, boolean isFromNotification, MonitoredForArrivalAppointment monitoredAppointment) {
        //build the starting intent
        return AppointmentArrivalCheckInActivity.makeIntent(context, ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser(), patient), new CheckInData(matchedCsn, displayTime, patient, isBluetoothArrival, isUserInitiatedSelfArrival, isFromNotification, monitoredAppointment));
    }

    /**
     * Marks an appointment as blacklisted for monitoring purposes. This appointment will no longer be considered for location monitoring purposes.
     *
     * @param context the current context
     * @param appointmentCsn the appointment csn to ignore
     */
    public static void blacklistAppointment(Context context, String appointmentCsn){

        // Monitoring stops first, so the blacklisted appointment is not monitored while the
        // refresh runs or if the refresh is refused.
        AppointmentArrivalMonitoringManager.stopMonitoring(context);

        // The set is modified and written back whole. refreshMonitoring then runs an update with
        // the currently registered listener, which reselects an appointment that skips this csn.
        Set<String> l = PreferenceStore.getStringSet("wp_arrival_blacklist");

        l.add(appointmentCsn);

        PreferenceStore.putStringSet("wp_arrival_blacklist", l);

        refreshMonitoring(context);
    }
}
