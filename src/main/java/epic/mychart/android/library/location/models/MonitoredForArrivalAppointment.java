package epic.mychart.android.library.location.models;

import android.location.Location;

import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The appointment watched for the patient's arrival: where and when to arrive, and whose it is.
 * It is kept across restarts in its serialized (JSON) form.
 */
public class MonitoredForArrivalAppointment implements IWPAppointment {
    /** Within this distance of the department the patient counts as arrived. */
    private static final float NEARBY_METERS = 200f;

    private String csn;
    private String patientIdentifier;
    private int patientIndex;
    private long displayTime;
    private long windowStart;
    private long windowEnd;
    private double latitude;
    private double longitude;
    private WPAppointmentSelfArrivalMechanism mechanism = WPAppointmentSelfArrivalMechanism.GEOLOCATION;

    public MonitoredForArrivalAppointment(Appointment appointment, int patientIndex) {
        this.csn = appointment.getCsn();
        this.patientIndex = patientIndex;
        PatientAccess patient = AppSession.getPatientForIndex(patientIndex);
        this.patientIdentifier = patient == null ? null : patient.getIdentifier();
        Date date = appointment.getDateTimeWithTime();
        this.displayTime = date == null ? 0 : date.getTime();
        this.windowStart = appointment.getArrivalWindowStart() == null ? 0 : appointment.getArrivalWindowStart().getTime();
        this.windowEnd = appointment.getArrivalWindowEnd() == null ? 0 : appointment.getArrivalWindowEnd().getTime();
        this.latitude = appointment.getLatLng().latitude;
        this.longitude = appointment.getLatLng().longitude;
        if (appointment.isUserInitiatedArrivalAllowed() && latitude == 0 && longitude == 0) {
            mechanism = WPAppointmentSelfArrivalMechanism.USER_INITIATED;
        }
    }

    public MonitoredForArrivalAppointment(String serialized) {
        try {
            JSONObject json = new JSONObject(serialized);
            csn = json.optString("csn", null);
            patientIdentifier = json.optString("patient", null);
            patientIndex = json.optInt("index");
            displayTime = json.optLong("time");
            windowStart = json.optLong("start");
            windowEnd = json.optLong("end");
            latitude = json.optDouble("lat");
            longitude = json.optDouble("lng");
            mechanism = WPAppointmentSelfArrivalMechanism.valueOf(json.optString("mechanism", mechanism.name()));
        } catch (JSONException | IllegalArgumentException e) {
            csn = null;
        }
    }

    public String serialize() {
        try {
            return new JSONObject().put("csn", csn).put("patient", patientIdentifier).put("index", patientIndex)
                    .put("time", displayTime).put("start", windowStart).put("end", windowEnd)
                    .put("lat", latitude).put("lng", longitude).put("mechanism", mechanism.name()).toString();
        } catch (JSONException e) {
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
        return AppSession.getPatientForIndex(patientIndex);
    }

    public Date getDisplayTime() {
        return displayTime == 0 ? null : new Date(displayTime);
    }

    public WPAppointmentSelfArrivalMechanism getSelfArrivalMechanism() {
        return mechanism;
    }

    /** The department has a place on the map, so its geofence can be watched. */
    public boolean hasLocation() {
        return latitude != 0 || longitude != 0;
    }

    /** Now is within the arrival window; no window means any time. */
    public boolean isWithinArrivalWindow() {
        long now = System.currentTimeMillis();
        return (windowStart == 0 || now >= windowStart) && (windowEnd == 0 || now <= windowEnd);
    }

    public boolean isNearby(Location location) {
        if (location == null || !hasLocation()) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
        return distance[0] <= NEARBY_METERS;
    }
}
