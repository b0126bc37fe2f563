package epic.mychart.android.library.location.models;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.LocationConfigProvider;
import epic.mychart.android.library.utilities.AppSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The appointment watched for the patient's arrival: where and when to arrive, how the arrival
 * is detected (geofence or beacon), and whose it is. It is kept across restarts, and handed to
 * the monitoring service, in its serialized (JSON) form.
 */
public class MonitoredForArrivalAppointment implements IWPAppointment {
    /** Within this distance of the department the patient counts as arrived. */
    private static final float NEARBY_METERS = 200f;
    /** The patient must stay this long inside the geofence to count as arrived. */
    private static final int LOITERING_DELAY_MILLIS = 60000;
    /** Without an arrival window, monitoring ends this long after the visit's time. */
    private static final long DEFAULT_MONITORING_MILLIS = 60 * 60000L;

    private String csn;
    private String patientIdentifier;
    private int patientIndex;
    private long displayTime;
    private long windowStart;
    private long windowEnd;
    private double latitude;
    private double longitude;
    private String beaconUuid;
    private String beaconMajor;
    private String beaconMinor;
    /**
     * Also the fallback when serialized JSON has no mechanism.
     */
    private WPAppointmentSelfArrivalMechanism mechanism = WPAppointmentSelfArrivalMechanism.GEOLOCATION;
    /** The device's location when eligibility was last checked. */
    private Location lastLocation;

    public MonitoredForArrivalAppointment(Appointment appointment, int patientIndex) {
        this.csn = appointment.getCsn();
        this.patientIndex = patientIndex;
        PatientAccess patient = AppSession.getPatientForIndex(patientIndex);
        this.patientIdentifier = patient == null ? null : patient.getIdentifier();
        Date date = appointment.getDateTimeWithTime();
        this.displayTime = date == null ? 0 : date.getTime();
        // A missing window bound is stored as 0, meaning that side is open.
        this.windowStart = appointment.getArrivalWindowStart() == null ? 0 : appointment.getArrivalWindowStart().getTime();
        this.windowEnd = appointment.getArrivalWindowEnd() == null ? 0 : appointment.getArrivalWindowEnd().getTime();
        // 0,0 here means the department has no place, per hasLocation.
        this.latitude = appointment.getLatLng().latitude;
        this.longitude = appointment.getLatLng().longitude;
        AppointmentLocation location = appointment.getLocation();
        this.beaconUuid = location.getBeaconUuid();
        this.beaconMajor = location.getBeaconMajor();
        this.beaconMinor = location.getBeaconMinor();
        this.mechanism = appointment.getSelfArrivalMechanism();
    }

    public MonitoredForArrivalAppointment(String serialized) {
        try {
            JSONObject json = new JSONObject(serialized);
            // JSONObject.put with a null value removes the key, so null fields are absent and read
            // back as null.
            csn = json.optString("csn", null);
            patientIdentifier = json.optString("patient", null);
            patientIndex = json.optInt("index");
            displayTime = json.optLong("time");
            windowStart = json.optLong("start");
            windowEnd = json.optLong("end");
            latitude = json.optDouble("lat");
            longitude = json.optDouble("lng");
            beaconUuid = json.optString("uuid", null);
            beaconMajor = json.optString("major", null);
            beaconMinor = json.optString("minor", null);
            // An unknown mechanism name throws IllegalArgumentException, caught below.
            mechanism = WPAppointmentSelfArrivalMechanism.valueOf(json.optString("mechanism", mechanism.name()));
        } catch (JSONException | IllegalArgumentException e) {
            // Any parse failure clears the CSN, which marks the whole object unusable; fields read
            // earlier may still be set.
            csn = null;
        }
    }

    public String serialize() {
        try {
            return new JSONObject().put("csn", csn).put("patient", patientIdentifier).put("index", patientIndex)
                    .put("time", displayTime).put("start", windowStart).put("end", windowEnd)
                    .put("lat", latitude).put("lng", longitude).put("uuid", beaconUuid).put("major", beaconMajor)
                    .put("minor", beaconMinor).put("mechanism", mechanism.name()).toString();
        } catch (JSONException e) {
            // put throws for a NaN or infinite latitude or longitude.
            return null;
        }
    }

    public String getCsn() {
        return csn;
    }

    /** The CSN the arrival was detected for. */
    public String getMatchedCsn() {
        return csn;
    }

    public String getPatientIdentifier() {
        return patientIdentifier;
    }

    public PatientAccess getPatient() {
        // Looked up by index in the current session, not by the stored identifier.
        return AppSession.getPatientForIndex(patientIndex);
    }

    public Date getDisplayTime() {
        // 0 stands for no time.
        return displayTime == 0 ? null : new Date(displayTime);
    }

    public WPAppointmentSelfArrivalMechanism getSelfArrivalMechanism() {
        return mechanism;
    }

    /** The department has a place on the map, so its geofence can be watched. */
    public boolean hasLocation() {
        // A department exactly at 0,0 counts as having no place.
        return latitude != 0 || longitude != 0;
    }

    /** Now is within the arrival window; no window means any time. */
    public boolean isWithinArrivalWindow() {
        long now = System.currentTimeMillis();
        // Both bounds are inclusive and use the wall clock, so changing the device clock moves the
        // window.
        return (windowStart == 0 || now >= windowStart) && (windowEnd == 0 || now <= windowEnd);
    }

    public boolean isNearby(Location location) {
        if (location == null || !hasLocation()) {
            return false;
        }
        float[] distance = new float[1];
        // distance[0] is in meters.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
        return distance[0] <= NEARBY_METERS;
    }

    /**
     * The arrival can be counted now: within the window, at a known place. The config's device
     * location is kept for {@link #hasArrived()}.
     */
    public boolean isEligibleForArrival(LocationConfigProvider.Config config) {
        // Kept whatever the result; a null config clears it, and hasArrived then answers false.
        lastLocation = config == null ? null : config.getLocation();
        return isWithinArrivalWindow() && hasLocation();
    }

    /** The device was near the department when eligibility was last checked. */
    public boolean hasArrived() {
        return isNearby(lastLocation);
    }

    /** When monitoring of this appointment ends: the end of its arrival window. */
    public long getScheduledTime() {
        if (windowEnd != 0) {
            return windowEnd;
        }
        // For example, a visit at 10:00 with no window end is watched until 11:00; no time at all
        // gives 0.
        return displayTime == 0 ? 0 : displayTime + DEFAULT_MONITORING_MILLIS;
    }

    public String getGeofenceRequestId() {
        // One request id per CSN, so adding the geofence again replaces the same appointment's
        // fence.
        return "wp_arrival_" + csn;
    }

    /** The department's area; entering it and staying a minute counts as arriving. */
    public Geofence getGeofence() {
        // After the scheduled end, or with none, the expiration is clamped to 0.
        long remaining = getScheduledTime() - System.currentTimeMillis();
        return new Geofence.Builder()
                .setRequestId(getGeofenceRequestId())
                .setCircularRegion(latitude, longitude, NEARBY_METERS)
                .setExpirationDuration(Math.max(remaining, 0))
                .setLoiteringDelay(LOITERING_DELAY_MILLIS)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                .build();
    }

    public String getBeaconUuid() {
        return beaconUuid;
    }

    public String getBeaconMajor() {
        return beaconMajor;
    }

    public String getBeaconMinor() {
        return beaconMinor;
    }
}
