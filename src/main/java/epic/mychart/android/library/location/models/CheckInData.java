/*
 * Carries one arrival check-in between screens as a Parcelable. It holds the visit's csn, display
 * time, patient index, three flags on how the arrival came about, and the monitored appointment in
 * serialized form. Nullable inputs are turned into primitives or strings when the object is built.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package epic.mychart.android.library.location.models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.PatientAccess;

import java.util.Date;

/**
 * What the arrival check-in screen shows: the visit, its patient, and how the arrival was found.
 */
public class CheckInData implements Parcelable {
    private final String csn;
    /**
     * Milliseconds since the epoch; 0 when no time was given.
     */
    private final long displayTime;
    private final int patientIndex;
    private final boolean bluetoothArrival;
    private final boolean userInitiated;
    private final boolean fromNotification;
    /**
     * Kept as the serialized string so it can be written with writeString.
     */
    private final String monitoredAppointment;

    public CheckInData(PatientAccess patient, Appointment appointment) {
        // A check-in the user starts from an appointment: not by beacon, not from a notification,
        // with no monitored appointment.
        this(appointment.getCsn(), appointment.getDateTimeWithTime(), patient, false, true, false, null);
    }

    public CheckInData(String csn, Date displayTime, PatientAccess patient, boolean bluetoothArrival, boolean userInitiated,
                       boolean fromNotification, MonitoredForArrivalAppointment monitoredAppointment) {
        this.csn = csn;
        this.displayTime = displayTime == null ? 0 : displayTime.getTime();
        // A null patient is stored as index 0.
        this.patientIndex = patient == null ? 0 : patient.getPatientIndex();
        this.bluetoothArrival = bluetoothArrival;
        this.userInitiated = userInitiated;
        this.fromNotification = fromNotification;
        this.monitoredAppointment = monitoredAppointment == null ? null : monitoredAppointment.serialize();
    }

    private CheckInData(Parcel in) {
        csn = in.readString();
        displayTime = in.readLong();
        patientIndex = in.readInt();
        // Booleans travel as single bytes, 1 for true; any nonzero byte reads back as true.
        bluetoothArrival = in.readByte() != 0;
        userInitiated = in.readByte() != 0;
        fromNotification = in.readByte() != 0;
        monitoredAppointment = in.readString();
    }

    public String getCsn() {
        return csn;
    }

    public int getPatientIndex() {
        return patientIndex;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly: string, long, int, three bytes,
        // string. Reordering either side shifts every later field.
        dest.writeString(csn);
        dest.writeLong(displayTime);
        dest.writeInt(patientIndex);
        dest.writeByte((byte) (bluetoothArrival ? 1 : 0));
        dest.writeByte((byte) (userInitiated ? 1 : 0));
        dest.writeByte((byte) (fromNotification ? 1 : 0));
        dest.writeString(monitoredAppointment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CheckInData> CREATOR = new Creator<CheckInData>() {
        @Override
        public CheckInData createFromParcel(Parcel in) {
            return new CheckInData(in);
        }

        @Override
        public CheckInData[] newArray(int size) {
            return new CheckInData[size];
        }
    };
}
