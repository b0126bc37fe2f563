/*
 * Models one appointment, which Gson fills from server JSON and which travels between Android
 * components as a Parcelable. An appointment may hold component appointments; when it does,
 * getStatus, getActiveCsn and getProvider work out their results from those components instead of
 * from its own fields. The arrival date is parsed from server text only when first asked for, and
 * the time zone is resolved once from a chain of fallbacks and then cached. The Parcel constructor
 * must read values in exactly the order writeToParcel writes them.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Appointment2 implements ToDoEntry, Parcelable {
    @SerializedName("BarcodeKey")
    private String barcodeKey;

    @SerializedName("ArrivalDateTime")
    private String arrivalDateTimeText;

    @SerializedName("ECheckInStatus")
    private int eCheckInStatus;

    @SerializedName("IsOnDemand")
    private boolean onDemand;

    @SerializedName("PrimaryProvider")
    private Provider2 primaryProvider;

    /**
     * Final and created empty before any constructor body runs, so the Parcel constructor can
     * append to it with readList.
     */
    @SerializedName("Providers")
    private final ArrayList<Provider2> providers = new ArrayList<>(1);

    /**
     * Null means the server sent no time; writeToParcel stores it as -1 and the Parcel constructor
     * turns that back into null.
     */
    @SerializedName("DateTime")
    private Date dateTime;

    /**
     * Parses arrivalDateTimeText only while no date is cached and the text is not blank, and looks
     * up the parsing API at call time. If the API is not registered or the parse gives null, it
     * returns null and tries again on the next call. A successful result is kept in arrivalDate,
     * so later calls skip the parse.
     */
    public Date getArrivalDate() {
        if (arrivalDate == null && !StringUtils.isNullOrWhiteSpace(arrivalDateTimeText)) {
            IMyChartRefComponentAPI mychartRefComponentAPI = ComponentAPIProvider
                    .getComponentAPIProvider()
                    .get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (mychartRefComponentAPI != null) {
                setArrivalDate(mychartRefComponentAPI.getDateFromServerDateFormat(arrivalDateTimeText));
            }
        }
        return arrivalDate;
    }

    @SerializedName("AreAdditionalStepsRequired")
    private boolean additionalStepsRequired;
    @SerializedName("IsSurgery")
    private boolean surgery;
    @SerializedName("IsTelemedicine")
    private boolean telemedicine;
    @SerializedName("IsTimeTBD")
    private boolean timeTbd;

    @SerializedName("VisitType")
    private VisitType visitType = new VisitType();

    @SerializedName("ComponentAppointments")
    private ArrayList<Appointment2> componentAppointments;

    @SerializedName("SurgeryTimeOfDay")
    private String surgeryTimeOfDay;
    @SerializedName("orgInfo")
    private OrgInfo orgInfo = new OrgInfo();

    /**
     * Returns the stored list itself, so changes made by a caller change this appointment.
     */
    public ArrayList<Appointment2> getAppointments() {
        return componentAppointments;
    }

    /**
     * Zero means a standalone appointment; getStatus, getActiveCsn and getProvider switch to their
     * composite logic when this is above zero.
     */
    public int getAppointmentCount() {
        return componentAppointments.size();
    }

    @SerializedName("PrimaryDepartment")
    private Department2 primaryDepartment = new Department2();


    @SerializedName("EVisit")
    private EVisit eVisit;


    @SerializedName("CSN")
    private String csn;


    @SerializedName("ShowOnlyArrivalTime")
    private boolean showOnlyArrivalTime;

    @SerializedName("IsQuestionnaireOnly")
    private boolean questionnaireOnly;

    /**
     * Third fallback in getTimeZone. writeToParcel does not write it, so a copy rebuilt from a
     * Parcel gets this default again.
     */
    private TimeZoneInfo zoneInfo = ToDoUtils.getDefaultTimeZoneInfo();
    private Date arrivalDate;
    /**
     * Set by the first getTimeZone call and never cleared, so calling setZoneInfo after that does
     * not change the result.
     */
    private TimeZone zone;

    public enum AppointmentStatus {
        /**
         * Unknown status.
         */
        UNKNOWN(-1),
        /**
         * Check-in not offered.
         */
        NOT_OFFERED(1),
        /**
         * Check-in offered, but not yet available.
         */
        NOT_YET_AVAILABLE(2),
        /**
         * Check-in available, but not done.
         */
        NOT_STARTED(3),
        /**
         * Check-in partially complete.
         */
        IN_PROGRESS(4),
        /**
         * Check-in complete.
         */
        COMPLETED(5),
        /**
         * Check-in not needed.
         */
        NOT_NEEDED(6);


        /**
         * Scans the constants for a matching code; any unmatched code, such as 0 or 7, becomes
         * UNKNOWN.
         */
        public static AppointmentStatus valueOf(int value) {
            for (AppointmentStatus status : AppointmentStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }

        private int value;

        AppointmentStatus(int value) {
            this.value = value;
        }

        /**
         * Gets the integer value of {@link AppointmentStatus}
         *
         * @return The value of {@link AppointmentStatus}
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Makes sure componentAppointments is non-null, so getAppointmentCount can be called on an
     * object built this way.
     */
    public Appointment2() {
        visitType = new VisitType();
        primaryDepartment = new Department2();
        componentAppointments = new ArrayList<>();
    }


    public String getCsn() {
        return csn;
    }

    /**
     * With components, returns the CSN of the earliest-dated one whose check-in is NOT_STARTED or
     * IN_PROGRESS, or null if none is. For example, components at 9:00 COMPLETED and 10:00
     * IN_PROGRESS give the 10:00 CSN.
     */
    public String getActiveCsn() {
        if (getAppointmentCount() == 0) {
            return getCsn();
        }
        ArrayList<Appointment2> appointments = sortedAppointments();
        for (Appointment2 appointment : appointments) {
            switch (appointment.getStatus()) {
                case NOT_STARTED:
                case IN_PROGRESS:
                    return appointment.getCsn();
            }
        }
        return null;
    }


    public Date getDateTime() {
        return dateTime;
    }

    /**
     * A standalone appointment maps its raw check-in code. A composite one combines the statuses
     * of its components, which may themselves be composite.
     */
    public AppointmentStatus getStatus() {
        if (getAppointmentCount() == 0) {
            return AppointmentStatus.valueOf(eCheckInStatus);
        } else {
            ArrayList<AppointmentStatus> statusPriorities = collectInProgressStatuses();
            // No component had a status of COMPLETED, IN_PROGRESS, NOT_STARTED or
            // NOT_YET_AVAILABLE, for example when all are NOT_OFFERED.
            if (statusPriorities.size() == 0) {
                return AppointmentStatus.NOT_YET_AVAILABLE;
            } else {
                boolean allCompleted = true;
                boolean anyInProgress = false;
                boolean anyNotDone = false;
                // COMPLETED skips the allCompleted reset through continue. Any other status clears
                // allCompleted. For example, [COMPLETED, IN_PROGRESS, NOT_STARTED] gives
                // IN_PROGRESS, and [COMPLETED, NOT_YET_AVAILABLE] gives NOT_STARTED.
                for (AppointmentStatus status : statusPriorities) {
                    switch (status) {
                        case COMPLETED:
                            continue;
                        case IN_PROGRESS:
                            anyInProgress = true;
                            break;
                        case NOT_STARTED:
                        case NOT_YET_AVAILABLE:
                            anyNotDone = true;
                            break;
                    }
                    allCompleted = false;
                }
                if (allCompleted) {
                    return AppointmentStatus.COMPLETED;
                } else if (anyInProgress) {
                    return AppointmentStatus.IN_PROGRESS;
                } else if (anyNotDone) {
                    return AppointmentStatus.NOT_STARTED;
                } else {
                    return AppointmentStatus.UNKNOWN;
                }
            }
        }
    }

    public EVisit getEVisit() {
        return eVisit;
    }


    /**
     * Keeps only the four statuses getStatus weighs; UNKNOWN, NOT_OFFERED and NOT_NEEDED are
     * dropped. getStatus is called twice for each kept component, and each call recurses into that
     * component's own components.
     */
    private ArrayList<AppointmentStatus> collectInProgressStatuses() {
        ArrayList<AppointmentStatus> statusPriorities = new ArrayList<>();
        for (Appointment2 appointment : componentAppointments) {
            switch (appointment.getStatus()) {
                case COMPLETED:
                case IN_PROGRESS:
                case NOT_STARTED:
                case NOT_YET_AVAILABLE:
                    statusPriorities.add(appointment.getStatus());
                    break;
            }
        }
        return statusPriorities;
    }


    /**
     * Sorts a copy by date so the stored list order is left as received; components with no date
     * sort last.
     */
    private ArrayList<Appointment2> sortedAppointments() {
        ArrayList<Appointment2> componentAppointmentsCopy = new ArrayList<>(componentAppointments);
        Collections.sort(componentAppointmentsCopy, new Comparator<Appointment2>() {
            @Override
            public int compare(Appointment2 a1, Appointment2 a2) {
                Date d1 = a1.getDateTime();
                Date d2 = a2.getDateTime();
                if (d1 == null) {
                    return d2 == null ? 0 : 1;
                }
                if (d2 == null) {
                    return -1;
                }
                return d1.compareTo(d2);
            }
        });
        return componentAppointmentsCopy;
    }


    /**
     * Tries, in order, the primary department's zone ID, the primary provider's department zone
     * ID, zoneInfo's zone, and then the device default. An ID that TimeZone does not recognize
     * yields GMT. This expects primaryDepartment to be non-null.
     */
    public TimeZone getTimeZone() {
        if (zone == null) {
            if (!StringUtils.isNullOrWhiteSpace(this.primaryDepartment.getTimeZoneId())) {
                String tz = this.primaryDepartment.getTimeZoneId();
                zone = TimeZone.getTimeZone(tz);
            } else if (getPrimaryProvider() != null && getPrimaryProvider().getDepartment() != null &&
                    !StringUtils.isNullOrWhiteSpace(getPrimaryProvider().getDepartment().getTimeZoneId())) {
                String tz = getPrimaryProvider().getDepartment().getTimeZoneId();
                zone = TimeZone.getTimeZone(tz);
            } else if (zoneInfo.getTimeZone() != null) {
                zone = zoneInfo.getTimeZone();
            } else {
                zone = TimeZone.getDefault();
            }
        }
        return zone;
    }

    /**
     * Returns an empty string instead of null when there is no department or name.
     */
    public String getDepartmentName() {
        return primaryDepartment != null && primaryDepartment.getName() != null ?
                primaryDepartment.getName() : "";
    }

    public OrgInfo getOrgInfo() {
        return orgInfo;
    }



    public Provider2 getPrimaryProvider() {
        return primaryProvider;
    }

    /**
     * Prefers the first entry of providers. Otherwise it falls back to the first component's
     * provider, which may recurse, and returns null if neither exists.
     */
    public Provider2 getProvider() {
        return (providers != null && providers.size() > 0) ? providers.get(0) :
                (getAppointmentCount() > 0 && componentAppointments.get(0) != null
                        && componentAppointments.get(0).getProvider() != null)
                        ? componentAppointments.get(0).getProvider() : null;
    }


    /**
     * Returns zoneInfo's zone directly, which may differ from getTimeZone when a department zone
     * ID is present.
     */
    public TimeZone getZoneInfo() {
        return zoneInfo.getTimeZone();
    }

    /**
     * When the visit type or its name is missing, replaces visitType with a new instance and
     * returns that instance's name.
     */
    public String getVisitType() {
        if (visitType != null && visitType.getName() != null) {
            return visitType.getName();
        } else {
            visitType = new VisitType();
        }
        return visitType.getName();
    }


    public boolean hasEVisit() {
        return eVisit != null;
    }


    public boolean isOnDemand() {
        return onDemand;
    }

    /**
     * Requires both the server flag and an arrival date that can be parsed; this call may trigger
     * that parse.
     */
    public boolean shouldShowOnlyArrivalTime() {
        return showOnlyArrivalTime && getArrivalDate() != null;
    }

    public boolean isSurgery() {
        return surgery;
    }

    public boolean isTelemedicine() {
        return telemedicine;
    }

    public boolean isTimeTbd() {
        return timeTbd;
    }

    /** True when the server sent no time for the appointment. */
    public boolean isTimeUnknown() {
        return dateTime == null;
    }

    public boolean hasArrivalTime() {
        return getArrivalDate() != null;
    }

    public boolean isQuestionnaireOnly() {
        return questionnaireOnly;
    }

    public void setZoneInfo(TimeZoneInfo zoneInfo) {
        this.zoneInfo = zoneInfo;
    }


    public void setArrivalDate(Date arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    /**
     * Mirrors writeToParcel step by step. orgInfo, zoneInfo and zone are not read here, so they
     * keep their field defaults.
     */
    public Appointment2(Parcel in) {
        componentAppointments = new ArrayList<>();
        csn = in.readString();
        visitType = in.readParcelable(VisitType.class.getClassLoader());
        surgeryTimeOfDay = in.readString();
        // The length must match the seven flags that writeToParcel writes, in the same order.
        boolean[] boolArray = new boolean[7];
        in.readBooleanArray(boolArray);
        surgery = boolArray[0];
        telemedicine = boolArray[1];
        timeTbd = boolArray[2];
        onDemand = boolArray[3];
        additionalStepsRequired = boolArray[4];
        showOnlyArrivalTime = boolArray[5];
        questionnaireOnly = boolArray[6];
        long[] dateLongs = new long[2];
        in.readLongArray(dateLongs);
        // Only positive values become dates, so the -1 sentinel, and an epoch value of 0, both
        // leave the field null.
        if (dateLongs[0] > 0) {
            dateTime = new Date(dateLongs[0]);
        }

        if (dateLongs[1] > 0) {
            arrivalDate = new Date(dateLongs[1]);
        }
        arrivalDateTimeText = in.readString();
        eCheckInStatus = in.readInt();
        barcodeKey = in.readString();

        eVisit = in.readParcelable(EVisit.class.getClassLoader());

        primaryProvider = in.readParcelable(Provider2.class.getClassLoader());
        primaryDepartment = in.readParcelable(Department2.class.getClassLoader());
        // Rebuilds each component through this same CREATOR, so nested components are restored
        // recursively.
        in.readTypedList(componentAppointments, CREATOR);
        in.readList(providers, Provider2.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(csn);
        dest.writeParcelable(visitType, flags);
        dest.writeString(surgeryTimeOfDay);
        dest.writeBooleanArray(new boolean[]{surgery,
                telemedicine, timeTbd, onDemand, additionalStepsRequired, showOnlyArrivalTime,
                questionnaireOnly});
        // Calls getArrivalDate so that a date parsed from text is written too; -1 stands for a
        // missing date.
        dest.writeLongArray(new long[]{dateTime == null ? -1 : dateTime.getTime(),
                getArrivalDate() == null ? -1 : getArrivalDate().getTime()});
        dest.writeString(arrivalDateTimeText);
        dest.writeInt(eCheckInStatus);
        dest.writeString(barcodeKey);
        dest.writeParcelable(eVisit, flags);
        dest.writeParcelable(primaryProvider, flags);
        dest.writeParcelable(primaryDepartment, flags);
        dest.writeTypedList(componentAppointments);
        dest.writeList(providers);
    }

    public static final Creator<Appointment2> CREATOR = new Creator<Appointment2>() {
        @Override
        public Appointment2 createFromParcel(Parcel in) {
            return new Appointment2(in);
        }

        @Override
        public Appointment2[] newArray(int size) {
            return new Appointment2[size];
        }
    };

    @Override
    public boolean matches(ToDoEntry entry) {
        return false;
    }
}
