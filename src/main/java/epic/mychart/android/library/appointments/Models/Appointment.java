/*
 * Holds one appointment or visit record, filled tag by tag from server XML by parse, and copied
 * between Android components through writeToParcel and the Parcel constructor. Those two methods
 * must read and write fields in the same order. Getters derive display values from the raw fields,
 * such as the visit type text, the effective time zone, cancel permissions and a check-in status
 * combined across component appointments. Component appointments are Appointment instances
 * themselves, so visit type, department name, additional actions and check-in status recurse into
 * them. Several getters fill and cache fields on first use (provider, department, organization
 * list, time zone, primary procedure name), so their results can depend on call order.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.appointments.utilities.AppointmentFilters;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements IParcelable, so parse(XmlPullParser, String) fills the object and the Parcelable pair
 * writeToParcel and CREATOR copies it across process or component boundaries.
 */
public class Appointment implements IParcelable
{
    public boolean isNoShow() {
        return noShow;
    }
    public String getEarlyArrivalReason() {
        return earlyArrivalReason;
    }
    public boolean isNotViewed() {
        return notViewed;
    }
    public int getEarlyStartDuration() {
        return earlyStartDuration;
    }
    public boolean isOnDemand() {
        return onDemand;
    }
    /**
     * Never returns null: a null or whitespace-only fdiId comes back as an empty string, so
     * callers can test for an empty string instead of null.
     */
    public String getFdiId() {
        return hasFdiId() ? fdiId : "";
    }
    public boolean isOnWaitList() {
        return onWaitList;
    }
    /**
     * A telemedicine or in-home visit is shown in the device's own zone, because the patient
     * attends wherever the phone is. Any other visit uses resolveTimeZone, which caches its
     * result, with the device zone as a last fallback.
     */
    public TimeZone getTimeZone() {
        if (isVirtualVisit()) {
            return TimeZone.getDefault();
        }
        TimeZone zone = resolveTimeZone();
        return zone == null ? TimeZone.getDefault() : zone;
    }

    public boolean hasPvg() {
        return pvg;
    }
    public boolean hasNotificationBeenSent() {
        return notificationSent;
    }
    /**
     * Arrival is offered only when the server asked to show just the arrival time, an arrival
     * date-time was parsed, and the visit time is neither TBD nor flagged null. A false value for
     * any one of the four turns arrival off.
     */
    public boolean canArrive() {
        return (showOnlyArrivalTime && arrivalDateTime != null && !timeTbd && !timeNull);
    }
    public List<HistoryQuestionnaire> getHistoryQuestionnaires() {
        return historyQuestionnaires;
    }
    /**
     * A category sent by the server wins. Only when visitCategory is still Unknown, which is the
     * default and also the result of an unrecognised number, does the older issurgery flag decide.
     */
    public boolean isUpcomingSurgery() {
        if (visitCategory == VisitCategory.Unknown) {
            return surgery;
        }
        return visitCategory == VisitCategory.UpcomingSurgery;
    }

    //region private fields
    private final List<Appointment> componentAppointments;
    /**
     * Raw text of the "dat" tag. equals falls back to it when either csn is null, and hashCode is
     * built from it alone.
     */
    private String dateText;
    /**
     * Primary identity used by equals when both appointments have one.
     */
    private String csn;
    private final Category category;
    private String secondaryName;
    private Provider primaryProvider;
    private Department primaryDepartment;
    private final ArrayList<HistoryQuestionnaire> historyQuestionnaires;
    private final ArrayList<Questionnaire> questionnaires;
    private final ArrayList<ECheckInStep> checkInSteps;
    /**
     * Null when the "confirmstatus" tag held an unrecognised value, and after a parcel round trip
     * of a null status.
     */
    private AppointmentConfirmStatus confirmStatus;
    private String visitTitle;
    private String displayName;
    /**
     * Free text such as a morning or afternoon marker. getDateTimeWithTime only checks it for "am"
     * or "pm", and isTimeTbdOnly only checks whether it is empty.
     */
    private String surgeryTimeOfDay;
    private boolean timeNull;
    private boolean cancelRequestAllowed;
    private boolean cancelDirectAllowed;
    private boolean cancelRequestSent;
    private boolean surgery;
    private boolean clinicalInfoAvailable;
    private boolean telemedicine;
    private boolean canJoinVideoVisit;
    /**
     * Set from "istimetbd". It blocks canArrive and combines with surgeryTimeOfDay in
     * isTimeTbdOnly.
     */
    private boolean timeTbd;
    private boolean canAddToWaitList;
    private boolean hasNewData;
    private boolean canDisplayDuration;
    private boolean onWaitList;
    private boolean additionalStepsRequired;
    private boolean canReschedule;
    private boolean patientInstructionsPresent;
    private boolean pvg;
    private boolean inHomeVisit;
    private boolean onDemand;
    private boolean notViewed;
    private boolean canceled;
    private boolean noShow;
    private boolean leftWithoutSeen;
    private boolean dxrAppointment;
    private boolean clinicalNoteAvailable;
    private boolean eVisitPresent;
    private boolean showOnlyArrivalTime;
    private boolean userInitiatedArrivalAllowed;
    private boolean notificationSent;
    private boolean hovPreadmission;
    private boolean shouldHideVisitTime;
    /**
     * Written by both the "date" tag (server date format) and the "datetime" tag (ISO 8601), so
     * whichever tag comes later in the XML wins.
     */
    private Date dateTime;
    private Date dischargeDate;
    private Copay copay;
    /**
     * Raw "depttimezone" ID. getTimeZoneForVisit ranks it first; resolveTimeZone ranks it below
     * the location's zone.
     */
    private String timeZoneId;
    /**
     * Cache filled by resolveTimeZone on first call. It is not part of the parcel, so a restored
     * copy computes it again.
     */
    private TimeZone timeZone;
    private final ArrayList<Provider> providers;
    private WaitListEntry waitListEntry;
    private ECheckInStatus checkInStatus;
    private Date arrivalDateTime;
    private Date arrivalWindowStart;
    private Date arrivalWindowEnd;
    /**
     * Image bytes decoded from the "barcode" tag by BinaryUtil. Null until that tag is parsed;
     * after a parcel round trip a null array becomes a zero-length one.
     */
    private byte[] barcodeBytes;
    private int durationMinutes;
    private String earlyArrivalReason;
    private String barcodeKey;
    private InitVideoResponse.TelemedicineCannotJoinReason cannotJoinReason;
    /**
     * Starts at -1 in the default constructor, but a non-numeric "vendorid" sets it to 0, so the
     * two cases can be told apart.
     */
    private int visitTypeId;
    private String fdiId;
    private String waitingRoomFdiId;
    private int earlyStartDuration;
    /**
     * Single organization parsed from "orginfo". getOrgInfoList puts it into orgInfoList when no
     * list was sent.
     */
    private OrganizationInfo orgInfo;
    /**
     * Replaced by setOrgInfoList through clear and addAll, so the list object itself is never
     * swapped out.
     */
    private List<OrganizationInfo> orgInfoList;
    private String referenceId;
    /**
     * Drives getVisitType, getVisitTitle, isAdmissionType and isUpcomingSurgery. Parcelled as its
     * int value and mapped back by VisitCategory.valueOf.
     */
    private VisitCategory visitCategory;
    private AppointmentLocation location;
    /**
     * Replaced outright by the "cases" tag, unlike the other lists, which are cleared and
     * refilled. getSurgicalCases restores an empty list if it is ever null.
     */
    private List<SurgicalCase> surgicalCases;
    private boolean hasMoAvs;
    private AvsType avsType;
    private EVisit eVisit;
    private String serviceName;
    private ArrivalStatus arrivalStatus;
    private int rank;
    /**
     * Either parsed directly or set as a side effect of getProcedureCount when exactly one
     * procedure is found.
     */
    private String primaryProcedureName;
    /**
     * Zero unless the "procedurecount" tag sends a positive value, in which case getProcedureCount
     * returns it without counting cases.
     */
    private int procedureCount;
    /**
     * Raw number from "selfarrivalmechanism", mapped to a public enum by getSelfArrivalMechanism.
     */
    private int selfArrivalMechanism;
    private String avsUrl;
    //endregion private fields

    //region constructors
    public Appointment() {
        // Every collection starts empty and every enum starts at its Unknown or DEFAULT member, so
        // getters that iterate or switch never meet a null here.
        componentAppointments = new ArrayList<>(0);
        checkInSteps = new ArrayList<>(0);
        historyQuestionnaires = new ArrayList<>(0);
        questionnaires = new ArrayList<>(0);
        providers = new ArrayList<>(1);
        category = new Category();
        cannotJoinReason = InitVideoResponse.TelemedicineCannotJoinReason.UNDEFINED;
        checkInStatus = ECheckInStatus.Unknown;
        barcodeBytes = null;
        arrivalStatus = ArrivalStatus.DEFAULT;
        additionalActions = new ArrayList<>();
        orgInfo = new OrganizationInfo();
        orgInfoList = new ArrayList<>();
        // Marks the type ID as never sent. A parsed but unreadable "vendorid" yields 0 instead.
        visitTypeId = -1;
        visitCategory = VisitCategory.Unknown;
        location = new AppointmentLocation();
        surgicalCases = new ArrayList<>();
        hasMoAvs = false;
        avsType = AvsType.Unknown;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read and corrupts the restored
     * object.
     */
    public Appointment(Parcel in) {
        // additionalActions is final and has to be assigned in every constructor. arrivalStatus
        // and surgicalCases are set to their defaults here before the reads begin.
        additionalActions = new ArrayList<>();
        arrivalStatus = ArrivalStatus.DEFAULT;
        surgicalCases = new ArrayList<>();
        componentAppointments = new ArrayList<>(0);
        // Nested component appointments are rebuilt through this class's own CREATOR, so a whole
        // tree of appointments is restored recursively.
        in.readTypedList(componentAppointments, Appointment.CREATOR);
        dateText = in.readString();
        csn = in.readString();
        // category is final, so it has to be assigned here, from the parcel rather than with new
        // Category().
        category = in.readParcelable(Category.class.getClassLoader());
        secondaryName = in.readString();
        primaryProvider = in.readParcelable(Provider.class.getClassLoader());
        primaryDepartment = in.readParcelable(Department.class.getClassLoader());
        historyQuestionnaires = new ArrayList<>();
        in.readTypedList(historyQuestionnaires, HistoryQuestionnaire.CREATOR);
        questionnaires = new ArrayList<>();
        in.readTypedList(questionnaires,Questionnaire.CREATOR);
        checkInSteps = new ArrayList<>();
        in.readTypedList(checkInSteps, ECheckInStep.CREATOR);
        // writeToParcel stores a null status as an empty string. valueOf("") throws
        // IllegalArgumentException, and the catch turns it back into null.
        try {
            confirmStatus = AppointmentConfirmStatus.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            confirmStatus = null;
        }
        visitTitle = in.readString();
        displayName = in.readString();
        surgeryTimeOfDay = in.readString();
        // Must be sized at 33 to match the array literal in writeToParcel, because
        // readBooleanArray needs the destination length to match the stored length.
        boolean[] oneBoolArr = new boolean[33];
        in.readBooleanArray(oneBoolArr);
        timeNull = oneBoolArr[0];
        cancelRequestAllowed = oneBoolArr[1];
        cancelDirectAllowed = oneBoolArr[2];
        cancelRequestSent = oneBoolArr[3];
        surgery = oneBoolArr[4];

        // index 5 is unused
        clinicalInfoAvailable = oneBoolArr[6];
        telemedicine = oneBoolArr[7];
        canJoinVideoVisit = oneBoolArr[8];
        timeTbd = oneBoolArr[9];
        canAddToWaitList = oneBoolArr[10];
        hasNewData = oneBoolArr[11];
        canDisplayDuration = oneBoolArr[12];
        onWaitList = oneBoolArr[13];
        additionalStepsRequired = oneBoolArr[14];
        canReschedule = oneBoolArr[15];
        patientInstructionsPresent = oneBoolArr[16];
        pvg = oneBoolArr[17];
        inHomeVisit = oneBoolArr[18];
        onDemand = oneBoolArr[19];
        notViewed = oneBoolArr[20];
        canceled = oneBoolArr[21];
        noShow = oneBoolArr[22];
        leftWithoutSeen = oneBoolArr[23];

        hasMoAvs = oneBoolArr[24];
        dxrAppointment = oneBoolArr[25];
        clinicalNoteAvailable = oneBoolArr[26];
        eVisitPresent = oneBoolArr[27];
        showOnlyArrivalTime = oneBoolArr[28];
        userInitiatedArrivalAllowed = oneBoolArr[29];
        notificationSent = oneBoolArr[30];
        hovPreadmission = oneBoolArr[31];
        shouldHideVisitTime = oneBoolArr[32];

        // writeToParcel writes -1 for a null date, and only positive values are turned back into a
        // Date. So null round-trips as null, and a time at or before the epoch would also come
        // back null.
        long dateTimeMillis = in.readLong();
        if (dateTimeMillis > 0) {
            dateTime = new Date(dateTimeMillis);
        }
        long dischargeDateMillis = in.readLong();
        if (dischargeDateMillis > 0) {
            dischargeDate = new Date(dischargeDateMillis);
        }
        copay = in.readParcelable(Copay.class.getClassLoader());
        timeZoneId = in.readString();
        providers = new ArrayList<>();
        in.readTypedList(providers, Provider.CREATOR);
        waitListEntry = in.readParcelable(WaitListEntry.class.getClassLoader());
        // Stored as the status's int value. An unmatched value comes back as
        // ECheckInStatus.Unknown.
        checkInStatus = ECheckInStatus.valueOf(in.readInt());

        long arrivalDateTimeMillis = in.readLong();
        if (arrivalDateTimeMillis > 0) {
            arrivalDateTime = new Date(arrivalDateTimeMillis);
        }
        long arrivalWindowStartMillis = in.readLong();
        if (arrivalWindowStartMillis > 0) {
            arrivalWindowStart = new Date(arrivalWindowStartMillis);
        }
        long arrivalWindowEndMillis = in.readLong();
        if (arrivalWindowEndMillis > 0) {
            arrivalWindowEnd = new Date(arrivalWindowEndMillis);
        }
        // The length is read first to size the array, then readByteArray fills it. The sender
        // writes 0 and an empty array when there was no barcode, so the result is never null here.
        barcodeBytes = new byte[in.readInt()];
        in.readByteArray(barcodeBytes);
        durationMinutes = in.readInt();
        earlyArrivalReason = in.readString();
        barcodeKey = in.readString();
        // Read as an int and mapped back by getEnum, mirroring cannotJoinReason.getValue() on the
        // write side.
        cannotJoinReason = InitVideoResponse.TelemedicineCannotJoinReason.getEnum(in.readInt());
        visitTypeId = in.readInt();
        fdiId = in.readString();
        waitingRoomFdiId = in.readString();
        earlyStartDuration = in.readInt();
        orgInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
        orgInfoList = new ArrayList<>();
        in.readTypedList(orgInfoList, OrganizationInfo.CREATOR);
        referenceId = in.readString();
        // Both enums are stored as their int codes. Any code that no member carries comes back as
        // Unknown.
        visitCategory = VisitCategory.valueOf(in.readInt());
        location = in.readParcelable(AppointmentLocation.class.getClassLoader());
        avsType = AvsType.valueOf(in.readInt());
        eVisit = in.readParcelable(EVisit.class.getClassLoader());
        serviceName = in.readString();
        rank = in.readInt();
        selfArrivalMechanism = in.readInt();
        avsUrl = in.readString();
    }

    /**
     * Private and only called by parse for the "htmlpatientinstructions" tag, so that tag's text
     * is what getDisplayName returns.
     */
    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    //endregion

    public void setCanceled(boolean value)
    {
        canceled = value;
    }

    public void setHasNewData(boolean hasNewData) {
        this.hasNewData = hasNewData;
    }

    public void setWaitListEntry(WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
    }

    public void setVisitCategory(VisitCategory visitCategory) {
        this.visitCategory = visitCategory;
    }

    public boolean isAdditionalStepsRequired() {
        return additionalStepsRequired;
    }

    public void setRank(int rank){
        this.rank = rank;
    }

    public enum AppointmentConfirmStatus {
        Unconfirmed(0),
        Confirmed(1),
        CannotBeConfirmed(2);

        AppointmentConfirmStatus(int j) {
        }

        /**
         * Maps the server's numeric status string. Null, empty, "0" and "3" all give Unconfirmed,
         * "1" gives Confirmed and "2" gives CannotBeConfirmed. Any other string, such as "4" or
         * "yes", returns null.
         */
        public static AppointmentConfirmStatus getEnum(String status) {
            if (StringHelper.isNullOrEmpty(status) || status.equals("0")) {
                return Unconfirmed;
            }

            if (status.equals("1")) {
                return Confirmed;
            }

            if (status.equals("2")) {
                return CannotBeConfirmed;
            }

            if (status.equals("3")) {
                return Unconfirmed;
            }

            return null;
        }
    }

    public enum AvsType {
        Unknown(0),
        Native(1),
        MobileOptimized(2),
        SinglePDF(3),
        MultiplePDFs(4);

        AvsType(int value){
            _value = value;
        }
        private int _value;
        public int getValue(){
            return _value;
        }
        /**
         * Linear search over the members by int code. For example, 3 returns SinglePDF, while 7
         * matches nothing and returns Unknown instead of throwing like the String-based valueOf
         * would.
         */
        public static AvsType valueOf(int value) {
            AvsType enumValue = Unknown;
            //noinspection SuspiciousMethodCalls
            for (AvsType v : values()) {
                if (value == v.getValue()) {
                    enumValue = v;
                    break;
                }
            }
            return enumValue;
        }
    }

    public enum VisitCategory {
        Unknown(0),
        UpcomingAppointment(1),
        UpcomingSurgery(2),
        PastAppointment(3),
        PastAdmission(4),
        PastED(5),
        PastSurgery(6),
        UpcomingAdmission(7),
        UpcomingLD(8),
        UpcomingED(9);

        VisitCategory(int value){
            _value = value;
        }
        private int _value;
        public int getValue(){
            return _value;
        }
        /**
         * Same lookup as AvsType.valueOf: 8 gives UpcomingLD, and an unmatched number such as 12
         * gives Unknown.
         */
        public static VisitCategory valueOf(int value) {
            VisitCategory enumValue = Unknown;
            //noinspection SuspiciousMethodCalls
            for (VisitCategory v : values()) {
                if (value == v.getValue()) {
                    enumValue = v;
                    break;
                }
            }
            return enumValue;
        }

    }

    public enum ArrivalStatus {
        DEFAULT(0),
        SIGNEDIN(1),
        CHECKEDIN(2);

        ArrivalStatus(int value) {
            _value = value;
        }
        private int _value;
        public int getValue(){
            return _value;
        }

        /**
         * Unmatched codes fall back to DEFAULT, which isActive treats as not arrived.
         */
        public static ArrivalStatus valueOf(int value) {
            for (ArrivalStatus t : values())
                if (t.getValue() == value)
                    return t;
            return DEFAULT;
        }
    }

    /**
     * Returns the live internal list, so changes made by callers affect this appointment and its
     * parcel.
     */
    public List<Appointment> getComponentAppointments()
    {
        return this.componentAppointments;
    }

    //region public getters
    public boolean hasClinicalInfo()
    {
        return clinicalInfoAvailable;
    }
    public boolean isClinicalNoteAvailable() {
        return clinicalNoteAvailable;
    }

    public Copay getCopay()
    {
        return copay;
    }

    public boolean hasComponentAppointments()
    {
        // True for a panel appointment made of sub-visits. Several getters switch to recursive
        // behaviour on this.
        return componentAppointments.size() > 0;
    }
    public String getCsn()
    {
        return csn;
    }
    public boolean isDxrAppointment() {
        return dxrAppointment;
    }
    public String getDateText()
    {
        return dateText;
    }
    public boolean hasEVisit() {
        return eVisitPresent;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isTelemedicine() {
        return telemedicine;
    }

    public AppointmentLocation getLocation() {
        return location;
    }

    public boolean hasSurgeryTimeOfDay() {
        // Whitespace-only text counts as absent, which keeps getDateTimeWithTime from adjusting
        // the hour.
        return !StringUtils.isNullOrWhiteSpace(surgeryTimeOfDay);
    }

    /**
     * Has a side effect: the first call on an empty list creates orgInfo if it is null and adds
     * it. The list then has one element for good, and a later setOrgInfo no longer changes what
     * this list returns.
     */
    public List<OrganizationInfo> getOrgInfoList() {
        // Fall back on the single organization when no list was provided
        if (orgInfoList.size() == 0) {
            if (orgInfo == null) {
                orgInfo = new OrganizationInfo();
            }
            orgInfoList.add(orgInfo);
        }
        return orgInfoList;
    }

    public boolean isTimeNull() {
        return timeNull;
    }

    /**
     * Goes through getOrgInfoList, so it returns the first listed organization, or the single
     * parsed orgInfo when no list arrived.
     */
    public OrganizationInfo getOrgInfo() {
        return getOrgInfoList().size() > 0 ? orgInfoList.get(0) : new OrganizationInfo();
    }

    public boolean isUserInitiatedArrivalAllowed() {
        return userInitiatedArrivalAllowed;
    }

    public boolean shouldHideVisitTime() {
        return shouldHideVisitTime;
    }

    /**
     * Returns the procedure count, counting the procedures of the surgical cases if none was provided.
     * When exactly one procedure is found, its name becomes the primary procedure name.
     */
    public int getProcedureCount() {
        // An explicit positive count from the server is trusted as is, and no case is inspected.
        if (procedureCount > 0) {
            return procedureCount;
        }
        if (!getSurgicalCases().isEmpty()) {
            int count = 0;
            // Sums procedure list sizes across cases and skips null lists. The name is captured
            // only when the running total is exactly 1. Example: cases holding [A] then [B, C] set
            // the name to A and return 3, but cases holding [A, B] then [C] never set a name.
            for (SurgicalCase surgicalCase : surgicalCases) {
                List<SurgicalProcedure> procedures = surgicalCase.getProcedures();
                if (procedures != null) {
                    count += procedures.size();
                    if (count == 1) {
                        primaryProcedureName = procedures.get(0).getName();
                    }
                }
            }
            // Not cached in procedureCount, so every call counts again and may overwrite
            // primaryProcedureName again.
            return count;
        }
        return 0;
    }

    public List<Questionnaire> getQuestionnaires() {
        return questionnaires;
    }

    /**
     * 100 is the order used when either the provider or the department is missing. Otherwise the
     * department's own display order is used.
     */
    public int getDepartmentDisplayOrder() {
        if (getProvider() != null && getDepartment() != null) {
            return getDepartment().getDisplayOrder();
        }
        return 100;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public int getRank() {
        return rank;
    }

    public String getSurgeryTimeOfDay() {
        return surgeryTimeOfDay;
    }

    public int getVisitTypeId() {
        return visitTypeId;
    }

    public VisitCategory getVisitCategory() {
        return visitCategory;
    }

    public LocalizedText getHospitalVisitType() {
        return new LocalizedText.ResourceText(R.string.wp_appointment_type_hospital_visit);
    }

    /**
     * The result is a LocalizedText, so resource and formatted strings are only resolved later,
     * when a Context is supplied through getVisitTypeText.
     */
    public LocalizedText getVisitType() {
        switch (getVisitCategory()) {
            case UpcomingAdmission: {
                // getProcedureCount must run before primaryProcedureName is read, because counting
                // cases is what may set that name.
                int count = getProcedureCount();
                if (count != 0) {
                    // Two or more procedures get a generic plural label. Exactly one uses its
                    // name, or the hospital-visit label when the name is blank. Zero uses the
                    // hospital-visit label.
                    if (count != 1) {
                        return new LocalizedText.ResourceText(R.string.wp_appointment_type_upcoming_procedures);
                    }
                    return StringUtils.isNullOrWhiteSpace(primaryProcedureName)
                            ? new LocalizedText.ResourceText(R.string.wp_appointment_type_hospital_visit)
                            : new LocalizedText.PlainText(primaryProcedureName);
                }
                return new LocalizedText.ResourceText(R.string.wp_appointment_type_hospital_visit);
            }
            case PastAdmission:
                return getHospitalVisitType();
            case UpcomingLD:
                return new LocalizedText.ResourceText(R.string.wp_appointment_type_upcoming_delivery);
            default:
                // The server's visit type name wins whenever it is non-blank. Only a blank name
                // leads to building a title from component appointments or to the default label.
                if (StringUtils.isNullOrWhiteSpace(category.getName())) {
                    final int componentCount = getComponentAppointments().size();
                    if (hasComponentAppointments() && componentCount > 0) {
                        // A single component simply lends its own visit type, recursively.
                        if (componentCount == 1) {
                            return getComponentAppointments().get(0).getVisitType();
                        }
                        return new LocalizedText.StringProviderText(new LocalizedText.StringProviderText.StringProvider() {
                            @Override
                            public String provide(Context context) {
                                String firstTitle = getComponentAppointments().get(0).getVisitTypeText(context);
                                // Example: three components titled X, Y and Z give the "more than
                                // two" string filled with X and the count 2, meaning X plus two
                                // others. Exactly two use both titles.
                                if (componentCount == 2) {
                                    String secondTitle = getComponentAppointments().get(1).getVisitTypeText(context);
                                    return context.getString(R.string.wp_appointment_panel_visit_title_two_component_appointments,
                                            firstTitle, secondTitle);
                                }
                                return context.getString(R.string.wp_appointment_panel_visit_title_more_than_two_component_appointments,
                                        firstTitle, Integer.toString(componentCount - 1));
                            }
                        });
                    }
                    return new LocalizedText.ResourceText(R.string.wp_appointment_visit_default_name);
                }
                // Reached only when the category name is non-blank. An e-visit then shows the
                // configured e-visit title combined with its reason for visit.
                if (hasEVisit()) {
                    // The reason is read when the visit type is built, not when the text is
                    // resolved later.
                    final String reasonForVisit = getEVisit().getReasonForVisit();
                    return new LocalizedText.StringProviderText(new LocalizedText.StringProviderText.StringProvider() {
                        @Override
                        public String provide(Context context) {
                            return context.getString(R.string.wp_evisit_visit_type_display,
                                    CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE), reasonForVisit);
                        }
                    });
                }
                return new LocalizedText.PlainText(category.getName());
        }
    }

    public List<String> getAdditionalActions() {
        // A panel returns a new list of its own actions plus every component's actions, gathered
        // recursively, with repeats removed by string equality. For example, ["Pay"] plus a
        // component's ["Pay", "Map"] gives ["Pay", "Map"].
        if (hasComponentAppointments()) {
            List<String> actions = new ArrayList<>(additionalActions);
            for (Appointment componentAppointment : getComponentAppointments()) {
                actions.addAll(componentAppointment.getAdditionalActions());
            }
            return ListUtil.removeDuplicates(actions, new ListUtil.IDuplicateDetector<String>() {
                @Override
                public boolean isDuplicate(String first, String second) {
                    return first.equals(second);
                }
            });
        }
        // Without components the internal list itself is returned, so callers share it.
        return additionalActions;
    }

    public void setNotificationSent(boolean notificationSent) {
        this.notificationSent = notificationSent;
    }

    /**
     * A missing department counts as hidden, and this holds for shouldHideDepartmentPanel and
     * isDepartmentHidden as well.
     */
    public boolean shouldHideDepartmentAddress() {
        return getDepartment() == null || getDepartment().shouldHideAddress();
    }

    public boolean isHovPreadmission() {
        return hovPreadmission;
    }

    public Date getArrivalWindowEnd() {
        return arrivalWindowEnd;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null)
        {
            return false;
        }
        if (other instanceof Appointment)
        {
            // The other side's organization comes from getOrgInfo, which may add to that object's
            // organization list as a side effect.
            String otherCsn = ((Appointment) other).getCsn();
            String otherDatText = ((Appointment) other).getDateText();
            String otherOrgId = ((Appointment) other).getOrgInfo() != null ? ((Appointment) other).getOrgInfo().getOrganizationId() : null;
            // Organizations are compared only when both IDs are non-blank, so a missing ID on
            // either side never makes two appointments unequal. Example: equal csn values under
            // organizations "A" and "B" are unequal, while an appointment with no org ID matches
            // either.
            if (orgInfo != null && orgInfo.getOrganizationId() != null && !StringUtils.isNullOrWhiteSpace(orgInfo.getOrganizationId()) && !StringUtils.isNullOrWhiteSpace(otherOrgId)) {
                if (!orgInfo.getOrganizationId().equals(otherOrgId)) {
                    return false;
                }
            }
            // csn decides when both are present. Otherwise dateText decides, and two appointments
            // with neither value are equal.
            if (otherCsn != null && csn != null)
            {
                return otherCsn.equals(csn);
            }
            if (otherDatText != null && dateText != null)
            {
                return otherDatText.equals(dateText);
            }
            else
            {
                return otherDatText == null && dateText == null;
            }
        }
        return false;
    }

    /**
     * Turns a part-of-day marker into a clock hour in the appointment's time zone. Text containing
     * "am" in any case sets hour 0, and text containing "pm" sets hour 12. Minutes and seconds are
     * left as they were. Any other text returns dateTime unchanged.
     */
    public Date getDateTimeWithTime()
    {
        if (hasSurgeryTimeOfDay())
        {
            Calendar cal = Calendar.getInstance(getTimeZone());
            cal.setTime(dateTime);

            // "am" is tested first, so text that contains both markers resolves to hour 0.
            if (surgeryTimeOfDay.toLowerCase().contains("am"))
            {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                return cal.getTime();
            }
            else if (surgeryTimeOfDay.toLowerCase().contains("pm"))
            {
                cal.set(Calendar.HOUR_OF_DAY, 12);
                return cal.getTime();
            }
        }

        return dateTime;
    }

    public boolean isOrgInfoAvailable() {
        return orgInfo != null && orgInfo.isAvailable();
    }

    /**
     * Unlike resolveTimeZone, this is not cached and it ignores the location. timeZoneId wins,
     * then the primary department's zone (taken from the field, not from getDepartment), then the
     * device zone. An unknown ID gives GMT, as TimeZone.getTimeZone does.
     */
    public TimeZone getTimeZoneForVisit()
    {
        if (StringHelper.isNullOrEmpty(timeZoneId))
        {
            return primaryDepartment == null ? TimeZone.getDefault() : primaryDepartment.getTimeZone();
        }

        return TimeZone.getTimeZone(timeZoneId);
    }
    public Date getDischargeDate() {
        return dischargeDate;
    }

    /**
     * Get Department.
     * @return Department
     */
    public Department getDepartment() {
        // When no department was parsed and the panel-appointments feature is not available, the
        // provider's department is borrowed and stored in primaryDepartment, so later calls return
        // it directly. With the feature available the result stays null.
        if (primaryDepartment == null && !AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS))
        {
            Provider provider = getProvider();
            primaryDepartment = provider == null ? null : provider.getDepartment();
        }
        return primaryDepartment;
    }

    public boolean canAddToWaitListFlag(){
        return canAddToWaitList;
    }

    /**
     * Get Department name.
     * @return Department name
     */
    public String getDepartmentName() {
        // A panel takes the first component that has a non-blank department name. Each component
        // itself prefers its department's name and then its provider's department name. Null means
        // no name was found anywhere.
        if (hasComponentAppointments()) {
            for (Appointment componentAppointment : getComponentAppointments()) {
                if (componentAppointment.hasDepartmentName()) {
                    return componentAppointment.getDepartmentName();
                }
            }
        } else {
            Department department = getDepartment();
            Provider provider = getProvider();
            if (department != null && !StringUtils.isNullOrWhiteSpace(department.getName())) {
                return department.getName();
            } else if (provider !=null && !StringUtils.isNullOrWhiteSpace(provider.getDepartmentName())) {
                return provider.getDepartmentName();
            }
        }
        return null;
    }

    /**
     *
     * @return Provider
     */
    public Provider getProvider()
    {
        // Mirrors getDepartment: with the panel feature not available and no primary provider
        // parsed, the first entry of providers is stored as the primary provider. An empty list
        // leaves it null.
        if (primaryProvider == null && !AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS))
        {
            if (providers.size() > 0)
            {
                primaryProvider = providers.get(0);
            }
        }
        return primaryProvider;
    }

    public void setDateTime(Date dateTime)
    {
        this.dateTime = dateTime;
    }

    public void setDateText(String dateText)
    {
        this.dateText = dateText;
    }
    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    public void setCancelRequestAllowed(boolean cancelRequestAllowed)
    {
        this.cancelRequestAllowed = cancelRequestAllowed;
    }

    /**
     * Same empty-string rule as getFdiId, applied to the waiting-room ID.
     */
    public String getWaitingRoomFdiId() {
        return hasWaitingRoomFdiId() ? waitingRoomFdiId : "";
    }

    public boolean hasFdiId() {
        return !StringUtils.isNullOrWhiteSpace(fdiId);
    }

    public void setVisitTitle(String visitTitle)
    {
        this.visitTitle = visitTitle;
    }

    public boolean hasMoAvs() {
        return hasMoAvs;
    }



    /**
     * True only with two or more components. A single component still counts for
     * hasComponentAppointments.
     */
    public boolean hasMultipleAppointments()
    {
        return getComponentAppointments().size() > 1;
    }
    public boolean hasDepartmentName() {
        return !StringUtils.isNullOrWhiteSpace(getDepartmentName());
    }

    public void setCancelRequestSent(boolean cancelRequestSent)
    {
        this.cancelRequestSent = cancelRequestSent;
    }

    public boolean hasWaitingRoomFdiId() {
        return !StringUtils.isNullOrWhiteSpace(waitingRoomFdiId);
    }

    /**
     * Built from dateText alone: 31 * 1 + dateText.hashCode(), or 31 when dateText is null.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dateText == null) ? 0 : dateText.hashCode());
        return result;
    }


    public void setClinicalNoteAvailable(boolean clinicalNoteAvailable) {
        this.clinicalNoteAvailable = clinicalNoteAvailable;
    }

    public AvsType getAvsType() {
        return avsType;
    }


    public boolean shouldHideDepartmentPanel()
    {
        return getDepartment() == null || getDepartment().shouldHidePanel();
    }

    public void setSurgery(boolean surgery)
    {
        this.surgery = surgery;
    }

    public boolean isDepartmentHidden()
    {
        return getDepartment() == null || getDepartment().isHidden();
    }

    public void setTimeNull(boolean timeNull)
    {
        this.timeNull = timeNull;
    }


    public void setClinicalInfoAvailable(boolean clinicalInfoAvailable)
    {
        this.clinicalInfoAvailable = clinicalInfoAvailable;
    }

    /**
     * Needs both the server's permission flag and one enabling condition: organization info is
     * available, or the "APPTDIRCANCEL" feature is on. For example, the flag true with neither
     * condition met gives false.
     */
    public boolean isCancelDirectAllowed()
    {
        return (isOrgInfoAvailable() || AppSession.isFeatureEnabled("APPTDIRCANCEL")) && cancelDirectAllowed;
    }
    public Boolean getCanDisplayDuration() {
        return canDisplayDuration;
    }

    /**
     * Same pattern as isCancelDirectAllowed, using the request-cancel flag and the "APPTCANCEL"
     * feature.
     */
    public boolean canCancel()
    {
        return (isOrgInfoAvailable() || AppSession.isFeatureEnabled("APPTCANCEL")) &&  cancelRequestAllowed;
    }
    public void setMoAvs(boolean moAvs)
    {
        this.hasMoAvs = moAvs;
    }
    public boolean isCancelRequestSent()
    {
        return cancelRequestSent;
    }

    public void setNoShow(boolean noShow) {
        this.noShow = noShow;
    }

    public boolean isCanceled()
    {
        return canceled;
    }



    public void setShowOnlyArrivalTime(boolean showOnlyArrivalTime) {
        this.showOnlyArrivalTime = showOnlyArrivalTime;
    }







    public void setLeftWithoutSeen(boolean leftWithoutSeen)
    {
        this.leftWithoutSeen = leftWithoutSeen;
    }

    public InitVideoResponse.TelemedicineCannotJoinReason getCannotJoinReason() {
        return cannotJoinReason;
    }



    public void setNotViewed(boolean value)
    {
        notViewed = value;
    }

    public AppointmentConfirmStatus getConfirmStatus() {
        return confirmStatus;
    }

    public void setUserInitiatedArrivalAllowed(boolean value)  {
        userInitiatedArrivalAllowed = value;
    }

    /**
     * Visit types in the 2014 service namespace arrive as a structured element that Category
     * parses itself. Under any other namespace the element's text is taken as the name.
     */
    void parseVisitType(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getNamespace().equalsIgnoreCase(XmlParserUtil.getNamespaceUrl(CustomAsyncTask.Namespace.MyChart_2014_Service)))
        {
            category.parse(parser, "VisitType");
        }
        else
        {
            category.setName(parser.nextText());
        }
    }

    public void setCancelDirectAllowed(boolean cancelDirectAllowed)
    {
        this.cancelDirectAllowed = cancelDirectAllowed;
    }
    public boolean canReschedule()
    {
        return canReschedule;
    }
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    public ArrivalStatus getArrivalStatus() {
        return arrivalStatus;
    }

    /**
     * Resolves the LocalizedText from getVisitType, and is what panel titles call on each
     * component.
     */
    public String getVisitTypeText(Context context) {
        return getVisitType().resolveText(context);
    }
    public void setPrimaryProvider(Provider provider)
    {
        this.primaryProvider = provider;
    }
    public void setConfirmStatus(AppointmentConfirmStatus status)
    {
        this.confirmStatus = status;
    }

    public void setOrgInfo(OrganizationInfo orgInfo) {
        this.orgInfo = orgInfo;
    }
    /**
     * Copies into the existing list instead of keeping the caller's list, so later changes to the
     * argument do not leak in.
     */
    public void setOrgInfoList(List<OrganizationInfo> orgInfoList) {
        this.orgInfoList.clear();
        this.orgInfoList.addAll(orgInfoList);
    }
    public void setAvsType(AvsType avsType) {
        this.avsType = avsType;
    }
    /**
     * Final and assigned in both constructors. The "additionalactions" tag clears and refills it
     * in place.
     */
    private final ArrayList<String> additionalActions;
    //endregion

    //region New MVC parsing

    /**
     * Parses the appointment's child nodes until the end of the parent tag.
     * @param parser - XmlPullParser
     * @param parentTag - parent node for the items needed
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    @SuppressWarnings("SpellCheckingInspection")
    public void parse(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException
    {
        // Reads events until the parent tag closes. Tag names are matched in lower case, so
        // element case does not matter. Unknown tags fall through the switch and are skipped by
        // the next parser.next().
        int eventType = parser.next();
        while (XmlParserUtil.isInTag(parser,eventType,parentTag))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    switch (StringHelper.toLowerCase(XmlParserUtil.getTagName(parser)))
                    {
                        case "componentappointments":
                            componentAppointments.clear();
                            // Both component tags replace the whole list with new Appointment
                            // objects, each filled by this same parse method.
                            componentAppointments.addAll(XmlParserUtil.parseList(parser,"Appointment","ComponentAppointments",Appointment.class).getItems());
                            break;
                        case "detailedcomponentappointments":
                            componentAppointments.clear();
                            componentAppointments.addAll(XmlParserUtil.parseList(parser,"DetailedAppointment","DetailedComponentAppointments",Appointment.class).getItems());
                            break;
                        case "csn":
                            setCsn(parser.nextText());
                            break;
                        case "showonlyarrivaltime":
                            // Boolean.valueOf gives true only for "true" in any case. Every other
                            // text, including empty, gives false.
                            setShowOnlyArrivalTime(Boolean.valueOf(parser.nextText()));
                            break;
                        case "canceldirectallowed":
                            setCancelDirectAllowed(Boolean.valueOf(parser.nextText()));
                            break;
                        case "cancelrequestallowed":
                            setCancelRequestAllowed(Boolean.valueOf(parser.nextText()));
                            break;
                        case "cancelrequestsent":
                            setCancelRequestSent(Boolean.valueOf(parser.nextText()));
                            break;
                        case "confirmstatus":
                            setConfirmStatus(AppointmentConfirmStatus.getEnum(parser.nextText()));
                            break;
                        case "copay":
                            // A nil copay element leaves any earlier copay in place instead of
                            // clearing it.
                            if (!XmlParserUtil.isNil(parser))
                            {
                                Copay newCopay=new Copay();
                                newCopay.parse(parser,"copay");
                                copay = newCopay;
                            }
                            break;
                        case "dat":
                            setDateText(parser.nextText());
                            break;
                        case "date":
                            // Shares dateTime with the "datetime" tag below, but parses the server
                            // date format instead of ISO 8601.
                            setDateTime(DateUtil.parse(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE));
                            break;
                        case "dischargedateiso":
                            setDischargeDate(DateUtil.parse(parser.nextText(), DateUtil.DateFormatType.ISO_8601));
                            break;
                        case "datetime":
                            setDateTime(DateUtil.parse(parser.nextText(), DateUtil.DateFormatType.ISO_8601));
                            break;
                        case "haspdfsnapshot":
                            setHasNewData(Boolean.valueOf(parser.nextText()));
                            break;
                        case "isclinicalinformationavailable":
                            setClinicalInfoAvailable(Boolean.valueOf(parser.nextText()));
                            break;
                        case "isclinicalnoteavailable":
                            setClinicalNoteAvailable(Boolean.valueOf(parser.nextText()));
                            break;
                        case "issurgery":
                            setSurgery(Boolean.valueOf(parser.nextText()));
                            break;
                        case "istimenull":
                            setTimeNull(Boolean.valueOf(parser.nextText()));
                            break;
                        case "patientinstruction":
                            // Only the presence of non-empty instruction text is recorded. The
                            // text itself is not kept.
                            setPatientInstructionsPresent(StringHelper.hasContent(parser.nextText()));
                            break;
                        case "htmlpatientinstructions":
                            setDisplayName(parser.nextText());
                            break;
                        case "primarydepartment":
                            Department department=new Department();
                            department.parse(parser,"PrimaryDepartment");
                            primaryDepartment = department;
                            break;
                        case "primaryprovider":
                            // Providers parsed here are built with the true constructor flag, the
                            // same as those in the "provider" and "providers" cases.
                            Provider provider=new Provider(true);
                            provider.parse(parser,"PrimaryProvider");
                            setPrimaryProvider(provider);
                            break;
                        case "provider":
                            // A single provider tag sets the primary provider and also becomes the
                            // only entry in providers.
                            provider=new Provider(true);
                            provider.parse(parser,"provider");
                            setPrimaryProvider(provider);

                            providers.clear();
                            providers.add(provider);
                            break;
                        case "providers":
                            providers.clear();
                            providers.addAll(XmlParserUtil.parseList(parser,"provider","providers",Provider.class).getItems());
                            // An empty providers element still leaves one blank provider, so
                            // providers.get(0) in getProvider finds an entry.
                            if (providers.size() == 0) {
                                providers.add(new Provider(true));
                            }
                            break;
                        case "surgerytimeofday":
                            setSurgeryTimeOfDayValue(parser.nextText());
                            break;
                        case "visittype":
                            parseVisitType(parser);
                            break;
                        case "istelemedicine":
                            telemedicine = Boolean.valueOf(parser.nextText());
                            break;
                        case "isondemand":
                            onDemand = Boolean.valueOf(parser.nextText());
                            break;
                        case "vendorid":
                            try {
                                // A non-numeric value falls back to 0 instead of failing the whole
                                // parse. earlyStartDuration, the check-in status, duration and
                                // arrival status follow the same pattern.
                                visitTypeId = Integer.valueOf(parser.nextText());
                            } catch (NumberFormatException e) {
                                visitTypeId = 0;
                            }
                            break;
                        case "fdiid":
                            fdiId = parser.nextText();
                            break;
                        case "waitingroomfdiid":
                            waitingRoomFdiId = parser.nextText();
                            break;
                        case "evisit":
                            // eVisitPresent is set only when an e-visit body exists. A nil element
                            // leaves the flag and the object unchanged.
                            if (!XmlParserUtil.isNil(parser)) {
                                eVisitPresent = true;
                                eVisit = EVisitParser.parse(parser, "evisit");
                            }
                            break;
                        case "earlystartduration":
                            try {
                                earlyStartDuration = Integer.valueOf(parser.nextText());
                            } catch (NumberFormatException e) {
                                earlyStartDuration = 0;
                            }
                            break;
                        case "depttimezone":
                            // Stored raw. If resolveTimeZone has already cached a zone, this later
                            // value no longer changes getTimeZone.
                            setTimeZoneId(parser.nextText());
                            break;
                        case "canjoinvideovisit":
                            canJoinVideoVisit = Boolean.valueOf(parser.nextText());
                            break;
                        case "istimetbd":
                            timeTbd = Boolean.valueOf(parser.nextText());
                            break;
                        case "canaddtowaitlist":
                            canAddToWaitList = Boolean.valueOf(parser.nextText());
                            break;
                        case "barcodekey":
                            barcodeKey = parser.nextText();
                            break;
                        case "echeckinstatus":
                            try {
                                // Unmatched numbers become Unknown through ECheckInStatus.valueOf.
                                // Only non-numeric text reaches the catch.
                                checkInStatus = ECheckInStatus.valueOf(Integer.valueOf(parser.nextText()));
                            } catch (NumberFormatException e) {
                                checkInStatus = ECheckInStatus.Unknown;
                            }
                            break;
                        case "arrivaldatetime":
                            arrivalDateTime = DateUtil.parse(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                            break;
                        case "arrivalwindowstartdatetime":
                            arrivalWindowStart = DateUtil.parse(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                            break;
                        case "arrivalwindowenddatetime":
                            arrivalWindowEnd = DateUtil.parse(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                            break;
                        case "barcode":
                            // The decoded bytes are what getBarcodeBitmap later turns into an
                            // image.
                            barcodeBytes = BinaryUtil.decode(parser.nextText());
                            break;
                        case "candisplayduration":
                            canDisplayDuration = Boolean.valueOf(parser.nextText());
                            break;
                        case "durationminutes":
                        // Both tag spellings fill the same minutes field, and the one that appears
                        // later wins.
                        case "duration":
                            try {
                                durationMinutes = Integer.valueOf(parser.nextText());
                            } catch (NumberFormatException e) {
                                durationMinutes = 0;
                            }
                            break;
                        case "historyquestionnaires":
                            historyQuestionnaires.clear();
                            historyQuestionnaires.addAll(XmlParserUtil.parseList(parser,"HistoryQuestionnaire","HistoryQuestionnaires", HistoryQuestionnaire.class).getItems());
                            break;
                        case "questionnaires":
                            questionnaires.clear();
                            questionnaires.addAll(XmlParserUtil.parseList(parser,"Questionnaire","Questionnaires", Questionnaire.class).getItems());
                            break;
                        case "echeckinsteps":
                            checkInSteps.clear();
                            checkInSteps.addAll(XmlParserUtil.parseList(parser,"ECheckInStep","ECheckInSteps", ECheckInStep.class).getItems());
                            break;
                        case "earlyarrivalreason":
                            // Stored normalized through StringHelper.normalize instead of as raw
                            // text.
                            earlyArrivalReason = StringHelper.normalize(parser.nextText());
                            break;
                        case "isonwaitlist":
                            onWaitList = Boolean.valueOf(parser.nextText());
                            break;
                        case "areadditionalstepsrequired":
                            additionalStepsRequired = Boolean.valueOf(parser.nextText());
                            break;
                        case "canreschedule":
                            canReschedule = Boolean.valueOf(parser.nextText());
                            break;
                        case "cannotjoinreason":
                            // Unlike the other numeric tags, a non-numeric value here throws
                            // NumberFormatException out of parse.
                            cannotJoinReason = InitVideoResponse.TelemedicineCannotJoinReason.getEnum(Integer.valueOf(parser.nextText()));
                            break;
                        case "arrivalstatus":
                            try {
                                arrivalStatus = ArrivalStatus.valueOf(Integer.parseInt(parser.nextText()));
                            } catch (NumberFormatException e) {
                                arrivalStatus = ArrivalStatus.DEFAULT;
                            }
                            break;
                        case "haspvg":
                            pvg = Boolean.valueOf(parser.nextText());
                            break;
                        case "isinhomevisit":
                            inHomeVisit = Boolean.valueOf(parser.nextText());
                            break;
                        case "additionalactions":
                            additionalActions.clear();
                            // Clears and refills the final list in place. The current event type
                            // is passed so the helper can walk the element's string items.
                            XmlParserUtil.parseStringList(parser, eventType, additionalActions,"AdditionalActions");
                            break;
                        case "orginfo":
                            // The nested element is parsed into the orgInfo object that already
                            // exists, which is then stored again through setOrgInfo.
                            orgInfo.parse(parser, "orgInfo");
                            setOrgInfo(orgInfo);
                            break;
                        case "orginfolist":
                            setOrgInfoList(XmlParserUtil.parseList(parser, "OrganizationInfo", "orgInfoList", OrganizationInfo.class).getItems());
                            break;
                        case "isdxrappointment":
                            dxrAppointment = Boolean.valueOf(parser.nextText());
                            break;
                        case "referenceid":
                            setReferenceId(parser.nextText());
                            break;
                        case "visitcategory":
                            // A non-numeric value throws out of parse; an unknown number
                            // becomes Unknown.
                            setVisitCategory(VisitCategory.valueOf(Integer.parseInt(parser.nextText())));
                            break;
                        case "location":
                            // Parsed into the existing location object. Its time zone ID takes
                            // first place in resolveTimeZone.
                            location.parse(parser, "location");
                            break;
                        case "cases":
                            // Assigns the parsed list directly, so surgicalCases becomes whatever
                            // list the helper returns.
                            surgicalCases = XmlParserUtil.parseList(parser, "SurgicalCase", "Cases", SurgicalCase.class).getItems();
                            break;
                        case "isnotviewed":
                            setNotViewed(Boolean.valueOf(parser.nextText()));
                            break;
                        case "iscanceled":
                            setCanceled(Boolean.valueOf(parser.nextText()));
                            break;
                        case "isnoshow":
                            setNoShow(Boolean.valueOf(parser.nextText()));
                            break;
                        case "leftwithoutseen":
                            setLeftWithoutSeen(Boolean.valueOf(parser.nextText()));
                            break;
                        case "primaryprocedurename":
                            primaryProcedureName = parser.nextText();
                            break;
                        case "procedurecount":
                            // A non-numeric value throws out of parse.
                            procedureCount = Integer.valueOf(parser.nextText());
                            break;
                        case "hasmoavs":
                            setMoAvs(Boolean.valueOf(parser.nextText()));
                            break;
                        case "avstype":
                            // parseInt throws on non-numeric text, and an unmatched number becomes
                            // AvsType.Unknown.
                            setAvsType(AvsType.valueOf(Integer.parseInt(parser.nextText())));
                            break;
                        case "hasnotificationbeensent":
                            setNotificationSent(Boolean.valueOf(parser.nextText()));
                            break;
                        case "patientnextstepinstructions":
                            // The next-step instruction text is what getServiceName returns.
                            setServiceName(parser.nextText());
                            break;
                        case "isuserinitiatedarrivalallowed":
                            setUserInitiatedArrivalAllowed(Boolean.valueOf(parser.nextText()));
                            break;
                        case "selfarrivalmechanism":
                            // A non-numeric value throws out of parse.
                            selfArrivalMechanism = Integer.valueOf(parser.nextText());
                            break;
                        case "avsurl":
                            avsUrl = parser.nextText();
                            break;
                        case "ishovpreadmission":
                            hovPreadmission = Boolean.valueOf(parser.nextText());
                            break;
                        case "shouldhidevisittime":
                            shouldHideVisitTime = Boolean.valueOf(parser.nextText());
                            break;
                    }
            }
            eventType = parser.next();
        }
    }

    /**
     * Return whether the surgery time was denoted by only a time of day (morning, afternoon, evening, etc.)
     *
     * @return True if there is no hard surgery time, False otherwise.
     */
    public boolean isTimeTbdOnly() {
        // Prevent NPE from checking for empty string when surgeryTimeOfDay is null
        if (timeTbd && (surgeryTimeOfDay != null && !surgeryTimeOfDay.isEmpty())) {
            // Example: timeTbd true with surgeryTimeOfDay "PM" gives false, because a part of day
            // is known. timeTbd true with null or "" gives true. timeTbd false always gives false.
            return false;
        }
        return timeTbd;
    }

    public String getVisitTitle()
    {
        // For an upcoming admission with surgical cases, the title lists each case's non-empty
        // procedure name on its own line. If every name is empty the result is an empty string and
        // visitTitle is not used.
        if (visitCategory == VisitCategory.UpcomingAdmission && surgicalCases != null && surgicalCases.size() > 0) {
            List<String> appointmentTitles = new ArrayList<>();
            for (SurgicalCase sc : surgicalCases) {
                String procedureName = sc.getProcedureName();

                if (!StringHelper.isNullOrEmpty(procedureName)) {
                    appointmentTitles.add(procedureName);
                }
            }

            return TextUtils.join("\n", appointmentTitles);
        }

        // Every other category, or an admission without cases, returns the title set through
        // setVisitTitle.
        return visitTitle;
    }

    public boolean isUpcomingEd()
    {
        return visitCategory == VisitCategory.UpcomingED;
    }


    public String getServiceName() {
        return serviceName;
    }


    public enum ECheckInStatus {
        Unknown(-1),
        NotOffered(1),
        NotYetAvailable(2),
        NotStarted(3),
        InProgress(4),
        Completed(5),
        NotNeeded(6);

        ECheckInStatus(int val)
        {
            value = val;
        }
        private int value;
        public int getValue(){
            return value;
        }

        /**
         * Unknown carries -1, so an unmatched or missing status code maps to the same member as an
         * explicit -1.
         */
        public static ECheckInStatus valueOf(int value) {
            for (ECheckInStatus t : values())
                if (t.getValue() == value)
                    return t;
            return Unknown;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor and must change in step
     * with it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(componentAppointments);
        dest.writeString(dateText);
        dest.writeString(csn);
        dest.writeParcelable(category, flags);
        dest.writeString(secondaryName);
        dest.writeParcelable(primaryProvider, flags);
        dest.writeParcelable(primaryDepartment, flags);
        dest.writeTypedList(historyQuestionnaires);
        dest.writeTypedList(questionnaires);
        dest.writeTypedList(checkInSteps);
        // The enum's name is written, not a number, so renaming a member breaks parcels written
        // before the rename.
        dest.writeString(confirmStatus == null ? "" : confirmStatus.name());
        dest.writeString(visitTitle);
        dest.writeString(displayName);
        dest.writeString(surgeryTimeOfDay);
        // Position in this literal is the index the constructor reads. The literal has 33 entries,
        // and position 5 is a constant false placeholder kept so that later indices line up.
        boolean[] oneBoolArr = new boolean[] {timeNull,
                cancelRequestAllowed,
                cancelDirectAllowed,
                cancelRequestSent,
                surgery,
                false,    //slot 5
                clinicalInfoAvailable,
                telemedicine,
                canJoinVideoVisit,
                timeTbd,  //slot 9
                canAddToWaitList,
                hasNewData,
                canDisplayDuration,
                onWaitList,  //slot 13
                additionalStepsRequired,
                canReschedule,
                patientInstructionsPresent,
                pvg,  //slot 17
                inHomeVisit,
                onDemand,
                notViewed,
                canceled, //slot 21
                noShow,
                leftWithoutSeen,
                hasMoAvs,
                dxrAppointment, //slot 25
                clinicalNoteAvailable,
                eVisitPresent,
                showOnlyArrivalTime,
                userInitiatedArrivalAllowed, //slot 29
                notificationSent,
                hovPreadmission,
                shouldHideVisitTime
        };
        dest.writeBooleanArray(oneBoolArr);
        // -1 marks a missing date. The reader rebuilds a Date only for positive values.
        dest.writeLong(dateTime == null ? -1 : dateTime.getTime());
        dest.writeLong(dischargeDate == null ? -1 : dischargeDate.getTime());
        dest.writeParcelable(copay, flags);
        dest.writeString(timeZoneId);
        dest.writeTypedList(providers);
        dest.writeParcelable(waitListEntry, flags);
        // Enum fields are written as int codes, and these must never be null here, because
        // getValue would fail. The constructors always assign them.
        dest.writeInt(checkInStatus.getValue());
        dest.writeLong(arrivalDateTime == null ? -1 : arrivalDateTime.getTime());
        dest.writeLong(arrivalWindowStart == null ? -1 : arrivalWindowStart.getTime());
        dest.writeLong(arrivalWindowEnd == null ? -1 : arrivalWindowEnd.getTime());
        // The length goes first so the reader can allocate before readByteArray. Null is written
        // as length 0 with an empty array.
        dest.writeInt(barcodeBytes == null ? 0 : barcodeBytes.length);
        dest.writeByteArray(barcodeBytes == null ? new byte[0] : barcodeBytes);
        dest.writeInt(durationMinutes);
        dest.writeString(earlyArrivalReason);
        dest.writeString(barcodeKey);
        dest.writeInt(cannotJoinReason.getValue());
        dest.writeInt(visitTypeId);
        dest.writeString(fdiId);
        dest.writeString(waitingRoomFdiId);
        dest.writeInt(earlyStartDuration);
        dest.writeParcelable(orgInfo, flags);
        dest.writeTypedList(orgInfoList);
        dest.writeString(referenceId);
        dest.writeInt(visitCategory.getValue());
        dest.writeParcelable(location, flags);
        dest.writeInt(avsType.getValue());
        dest.writeParcelable(eVisit, flags);
        dest.writeString(serviceName);
        dest.writeInt(rank);
        dest.writeInt(selfArrivalMechanism);
        dest.writeString(avsUrl);
    }

    /**
     * Used by Android to rebuild appointments, and by the Parcel constructor itself for nested
     * component lists.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>()
    {
        @Override
        public Appointment createFromParcel(Parcel in)
        {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size)
        {
            return new Appointment[size];
        }
    };

    public Integer getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * Telemedicine and in-home visits both count as virtual, which is what makes getTimeZone use
     * the device zone.
     */
    public boolean isVirtualVisit() {
        return isTelemedicine() || inHomeVisit;
    }

    /**
     * A panel's status is derived from its components that AppointmentFilters deems check-in
     * eligible, each computed recursively. A plain appointment returns its parsed checkInStatus.
     */
    public ECheckInStatus computeCheckInStatus() {
        if (hasComponentAppointments()) {
            List<Appointment> filteredComponentAppointments = ListUtil.filter(getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean apply(Appointment appt) {
                    return AppointmentFilters.isCheckInEligible(appt);
                }
            });

            // A panel with no eligible components reports Unknown, even if the panel itself
            // carries a parsed status.
            if (filteredComponentAppointments == null || filteredComponentAppointments.size() == 0) {
                return ECheckInStatus.Unknown;
            }

            boolean hasNotStarted = false;
            boolean hasInProgress = false;
            boolean hasAllCompleted = true;

            for (Appointment appt : filteredComponentAppointments) {
                ECheckInStatus apptStatus = appt.computeCheckInStatus();
                // Completed leaves hasAllCompleted alone. Any other status clears it, and
                // NotStarted and InProgress are also recorded.
                switch (apptStatus) {
                    case NotStarted:
                        hasNotStarted = true;
                        hasAllCompleted = false;
                        break;
                    case InProgress:
                        hasInProgress = true;
                        hasAllCompleted = false;
                        break;
                    case Completed:
                        continue; //nothing needs to be done.  It's part of the hasAllCompleted check at the end.
                    default:
                        hasAllCompleted = false;
                }
            }

            //Evaluate the booleans to figure out what should be displayed.
            if (hasAllCompleted) {
                return ECheckInStatus.Completed;
            } else if (hasInProgress) {
                return ECheckInStatus.InProgress;
            } else if (hasNotStarted) {
                return ECheckInStatus.NotStarted;
            } else {
                return ECheckInStatus.Unknown;
            }
        } else {
            return checkInStatus;
        }
    }

    public boolean isAdmissionType() {
        // Upcoming admissions, upcoming deliveries and past admissions count as admissions.
        // Upcoming surgery and ED visits do not.
        return visitCategory == VisitCategory.UpcomingAdmission || visitCategory == VisitCategory.UpcomingLD || visitCategory == VisitCategory.PastAdmission;
    }

    public List<ECheckInStep> getCheckInSteps() {
        return checkInSteps;
    }

    public boolean isLeftWithoutSeen() {
        return leftWithoutSeen;
    }
    public void setCsn(String csn) {
        this.csn = csn;
    }

    public void setDischargeDate(Date dischargeDate) {
        this.dischargeDate = dischargeDate;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }


    public void setPatientInstructionsPresent(boolean patientInstructionsPresent){
        this.patientInstructionsPresent = patientInstructionsPresent;
    }
    public Date getArrivalDateTime() {
        return arrivalDateTime;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setSurgeryTimeOfDayValue(String surgeryTimeOfDay) {
        this.surgeryTimeOfDay = surgeryTimeOfDay;
    }

    public Date getArrivalWindowStart() {
        return arrivalWindowStart;
    }
    public void setOnWaitList(boolean onWaitList) {
        this.onWaitList = onWaitList;
    }
    public Bitmap getBarcodeBitmap()
    {
        // RGB_565 without dithering or density scaling decodes the barcode at its stored pixel
        // size in a 16-bit format.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;



        // The result is null if BitmapFactory cannot decode the bytes, for example when a
        // zero-length array comes back from a parcel.
        return BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length, options);
    }

    public String getBarcodeKey()
    {
        return barcodeKey;
    }

    public List<SurgicalCase> getSurgicalCases() {
        // Keeps callers such as getProcedureCount from meeting a null list.
        if (surgicalCases == null) {
            surgicalCases = new ArrayList<>();
        }
        return surgicalCases;
    }
    public boolean canJoinVideoVisit()
    {
        return canJoinVideoVisit;
    }
//endregion
    public LatLng getLatLng() {

        // Both a provider and a department are required. Otherwise the result is the 0,0
        // coordinate instead of null, so callers cannot tell "no location" from null.
        if (getProvider() != null && getDepartment() != null) {
            return (getDepartment().getLatLng());
        }
        return new LatLng(0.0,0.0);
    }

    public TimeZone resolveTimeZone() {
        // The priority is:
        // 1. The time zone of the visit's location object
        // 2. The value for depttimezone, if it's present
        // 3. The time zone where the department is physically located
        // We cache the time zone object for further times of calling the method.
        if (timeZone == null) {
            // Once timeZone is set, changes to location, timeZoneId or the department are no
            // longer reflected. An unrecognised ID string yields GMT, as TimeZone.getTimeZone
            // does.
            if (!StringHelper.isNullOrEmpty(location.getTimeZoneId())) { //check if we have a timezone from the location
                timeZone = TimeZone.getTimeZone(location.getTimeZoneId());
            } else if (!StringHelper.isNullOrEmpty(timeZoneId)) { //check if we got one from depttimezone
                timeZone = TimeZone.getTimeZone(timeZoneId);
            } else if (getDepartment() != null && getDepartment().getTimeZone() != null) { //check if we got one from the department
                timeZone = getDepartment().getTimeZone();
            } else {
                timeZone = TimeZone.getDefault(); // Fall back on the time zone of the user's phone
            }
        }
        return timeZone;
    }

    /** The visit has started and its duration has not run out. */
    public boolean isOngoing() {
        // A visit with no parsed date is never ongoing.
        if (dateTime == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The window includes the start and excludes the end. Example: a 10:00 start with 30
        // minutes is ongoing from 10:00 up to just before 10:30, and a duration of 0 is never
        // ongoing. The 60000L literal keeps the multiplication in long arithmetic.
        return dateTime.getTime() <= now && now < dateTime.getTime() + durationMinutes * 60000L;
    }

    /** The patient has signed in or checked in for the visit. */
    public boolean isActive() {
        return arrivalStatus == ArrivalStatus.SIGNEDIN || arrivalStatus == ArrivalStatus.CHECKEDIN;
    }

    public boolean isECheckInAllowed() {
        // Availability is decided entirely by AppointmentFilters.
        return AppointmentFilters.isECheckInAvailable(this);
    }

    public boolean isECheckInStarted() {
        // Uses the computed status, so a panel counts as started when any eligible component is in
        // progress.
        return computeCheckInStatus() == ECheckInStatus.InProgress;
    }

    /** How the patient's arrival is detected: 2 beacons, 3 by the patient, else the geofence. */
    public WPAppointmentSelfArrivalMechanism getSelfArrivalMechanism() {
        if (selfArrivalMechanism == AppointmentLocationManager.SelfArrivalMechanism.BLUETOOTH_BEACON.getValue()) {
            return WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
        } else if (selfArrivalMechanism == AppointmentLocationManager.SelfArrivalMechanism.USER_INITIATED_SELF_ARRIVAL.getValue()) {
            return WPAppointmentSelfArrivalMechanism.USER_INITIATED;
        }
        // Any number matching neither constant, including a value never sent by the server,
        // returns GEOLOCATION.
        return WPAppointmentSelfArrivalMechanism.GEOLOCATION;
    }

    public boolean hasAvsUrl() {
        // Whitespace-only URLs count as absent, but getAvsUrl still returns the raw value.
        return !StringUtils.isNullOrWhiteSpace(avsUrl);
    }

    public String getAvsUrl() {
        return avsUrl;
    }

    public EVisit getEVisit() {
        return eVisit;
    }
}
