/*
 * Lists the features the app can open. Each has a portal mode string, an optional string resource
 * for its display name, and the security points that gate it. A person passes the security check
 * by holding any one listed point, or when no points are listed. isServerSupported and
 * isFeatureEnabled default to true; some constants override them to check the server's feature
 * sets or the scheduling type. getComponentIntent builds the launch intent: by default it asks
 * SpringboardIntentFactory, and for component-backed features it returns the component's screen,
 * or null when that component is not registered.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.education.EducationComponentAPI;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.healthsummary.HealthSummaryActivity;
import epic.mychart.android.library.utilities.AppSession;

import java.util.Locale;

/**
 * The library's features: the portal page (mode) each opens, the security points a person needs
 * for it (any one of them), and what the server must support.
 */
public enum BaseFeatureType {
    /**
     * A constant built with null takes the first constructor, since null cannot be an int. It has
     * no web mode, so getActivityClass returns null, and it has no security points, so
     * isSecurityEnabled returns true.
     */
    GENERIC_MO_JUMP(null),
    UNSUPPORTED(null),
    LOGOUT(null),
    EXTERNAL_PAYMENT_WINDOW(null),
    TEST_RESULTS_DETAIL("labdetail", "LABDETAILS"),
    TEST_RESULTS_LIST("labs", "LABS") {
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            TestResultsComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, TestResultsComponentAPI.class);
            // A null API means the component is not registered with the provider, so null is
            // returned instead of an intent, and callers must handle that.
            return api == null ? null : ComponentActivity.createIntent(context, api.getTestResultsFragment(patientContext, null));
        }
    },
    MESSAGE_DETAIL("messagedetail", "MESSAGING"),
    WEB_SCHEDULE_APPOINTMENT("scheduling", "APPTSCHED"),
    /**
     * Shares its mode and security point with WEB_SCHEDULE_APPOINTMENT, but is enabled only when
     * the scheduling type is NATIVE; the person passed in is ignored.
     */
    SCHEDULE_APPOINTMENT("scheduling", "APPTSCHED") {
        @Override
        public boolean isFeatureEnabled(IWPPerson person) {
            return AppointmentService.getSchedulingType() == SchedulingType.NATIVE;
        }
    },
    FUTURE_APPOINTMENT("visitdetails", "APPTDETAILS", "PREADMISSION"),
    PAST_APPOINTMENT("visitsummary", "RECENTAPPTS", "RECENTVISITS", "ADMISSIONS"),
    /**
     * The leading string resource selects the int constructor, so getName returns that resource's
     * text instead of a name built from the constant.
     */
    APPOINTMENTS_LIST(R.string.wp_feature_appointments, "appointments", "APPTREVIEW", "RECENTAPPTS", "RECENTVISITS", "ADMISSIONS"),
    HEALTH_SUMMARY(R.string.wp_feature_health_summary, "healthsummary", "ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES") {
        @Override
        public Class<? extends Activity> getActivityClass() {
            return HealthSummaryActivity.class;
        }
    },
    TODO("todo", "HEALTHREMINDERS") {
        @Override
        public boolean isServerSupported() {
            // Server support comes from AppSession's flag for this feature set and replaces the
            // default of true.
            return AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.TODO);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IToDoComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            return api == null ? null : ComponentActivity.createIntent(context, api.getToDoFragment(patientContext, context, false));
        }
    },
    TODO_CHANGE_DETAIL("app/todo/change", "HEALTHREMINDERS") {
        @Override
        public boolean isServerSupported() {
            return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.MO_TO_DO_CHANGE_DETAILS);
        }
    },
    TODO_LINK_TASK("linktask", "HEALTHREMINDERS"),
    HEALTH_REMINDERS_LIST("healthmaint", "HEALTHREMINDERS"),
    COMMUNITY_MANAGE("communitymanage") {
        @Override
        public boolean isServerSupported() {
            return AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        }

        @Override
        public Class<? extends Activity> getActivityClass() {
            return WebCommunityManageMyAccountsActivity.class;
        }
    },
    MYCHART_NOW_HOME("mychartnowhome") {
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMyChartNowComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            return api == null ? null : ComponentActivity.createIntent(context, api.getMyChartNowFullscreenFragment(patientContext));
        }
    },
    ECHECKIN("echeckin", "ECHECKIN"),
    MEDICATIONS_LIST("medslist", "MEDICATIONS"),
    PREVENTIVE_CARE("healthadvisories", "HEALTHREMINDERS"),
    QUESTIONNAIRES("questionnaires", "QUESTIONNAIRES"),
    ASK_QUESTIONNAIRE("questionnaire/mychartquestionnaire/askquestionnaire", "QUESTIONNAIRES"),
    LEGACY_GENERAL_QUESTIONNAIRE("questionnaire", "QUESTIONNAIRES"),
    HISTORY_QUESTIONNAIRE("histques", "QUESTIONNAIRES"),
    SCREENING("screeningdetails"),
    TRACK_MY_HEALTH("trackmyhealth", "PTENTDFLSH") {
        @Override
        public boolean isServerSupported() {
            return AppSession.is2014FeatureAvailable(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            ITrackMyHealthComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TrackMyHealth, ITrackMyHealthComponentAPI.class);
            // Here the component returns its own activity intent, so ComponentActivity is not
            // used.
            return api == null ? null : api.getTrackMyHealthActivityIntent(patientContext, context);
        }
    },
    ADD_FLOWSHEET_READINGS("addflowsheetreadings", "PTENTDFLSH"),
    INSURANCE_LEGACY("htmlinsuranceidcard", "INSURANCE"),
    ONMYWAY("onmyway", "ONMYWAY"),
    LETTERS("letters", "LETTERS"),
    BILLING_ACCOUNTS_LIST(R.string.wp_feature_billing, "billing/summary", "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    BILLING_PAYMENTS("billing/payment/makepayment", "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    BILLING_AUTO_PAY_SIGNUP("billing/autopay/signup", "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    BILLING_DETAILS("billing/details", "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    PREMIUM_BILLING("premiumbilling", "PREMIUMBILLING"),
    QUICKSCHEDULE("ondemandtelehealth", "ONDEMANDVIDEO"),
    DOCUMENT_CENTER("mydocs", "DOCUMENTS"),
    DOCUMENT_HUB("documents", "DOCUMENTS"),
    UPCOMING_ORDERS("app/upcoming-orders") {
        @Override
        public boolean isServerSupported() {
            return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.UPCOMING_ORDERS);
        }
    },
    SHORTCUT_PERSONALIZATION("menu/changeshortcuts") {
        @Override
        public boolean isServerSupported() {
            return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.MO_SHORTCUT_PERSONALIZATION);
        }
    },
    MESSAGES_LIST("messages", "MESSAGING"),
    LEGACY_MESSAGE_DETAIL("legacymessagedetail", "MESSAGING"),
    ASK_QUESTION("askquestion", "MEDADVICE"),
    LEGACY_GET_MEDICAL_ADVICE("legacymedadvice", "MEDADVICE"),
    GET_MEDICAL_ADVICE("medadvice", "MEDADVICE"),
    LEGACY_GET_CUSTOMER_SERVICE("legacycustsvc", "CUSTSVC"),
    GET_CUSTOMER_SERVICE("custsvc", "CUSTSVC"),
    ACCOUNT_SETTINGS(R.string.wp_feature_account_settings, "accountsettings") {
        @Override
        public Class<? extends Activity> getActivityClass() {
            return AccountSettingsActivity.class;
        }
    },
    NOTIFICATION_PREFERENCES("preferences"),
    PATIENT_ESTIMATES("patientestimates", "ESTIMATES"),
    PATIENT_ESTIMATE_DETAILS("estimates/getestimatedetails", "ESTIMATES"),
    PREGNANCY_HUB_ENROLL("pregnancyhub/enroll"),
    SYMPTOMCHECKER("symptomchecker", "SYMPTOMCHECKER"),
    CARE_TEAM_ACTIVITY("careteam", "CARETEAM") {
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            CareTeamComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.CareTeam, CareTeamComponentAPI.class);
            return api == null ? null : ComponentActivity.createIntent(context, api.getCareTeamFragment(patientContext));
        }
    },
    FDI_LINK_ACTIVITY("fdiredirect"),
    CUSTOM_MODE("custommode"),
    SHARE_EVERYWHERE("shareeverywhere", "SHAREEVERYWHERE") {
        @Override
        public boolean isServerSupported() {
            return AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.SHARE_EVERYWHERE);
        }
    },
    EVISIT("evisit", "EVISIT"),
    PERSONALIZE("mobilepersonalize"),
    APP_PREFERENCES("apppreferences"),
    MOBILE_ACCOUNT_SETTINGS("mobileaccountsettings"),
    CHANGE_PASSWORD("security/changepassword"),
    PAPERLESS_STATEMENTS("paperless", "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    FAMILY_ACCESS("familyaccess", "FAMILYACCESS"),
    FINANCIAL_ASSISTANCE("financialassistance", "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    EDUCATION("education", "EDUCATION") {
        @Override
        public boolean isServerSupported() {
            return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.EDUCATION);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            EducationComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, EducationComponentAPI.class);
            return api == null ? null : ComponentActivity.createIntent(context, api.getEducationTitlesFragment(patientContext, null));
        }
    },
    EDUCATION_POINT("educationpoint", "EDUCATION"),
    TEST_APPOINTMENT_MONITORING("internal_appointment_monitoring"),
    OPEN_ATTACHMENT("attachment"),
    COVID_STATUS("covidstatus", "COVIDSTATUS") {
        @Override
        public boolean isServerSupported() {
            return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.COVID_STATUS);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IInfectionControlComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
            // The fragment gets the display name from getName. This constant has no name resource,
            // so the name is built from the constant: Covid status.
            return api == null ? null : ComponentActivity.createIntent(context, api.makeCovidStatusFragment(patientContext, getName(context)));
        }
    },
    CONTACT_VERIFICATION("personalinformation/contactverification"),
    EMAIL_VERIFICATION("personalinformation/emailverification"),
    MOBILE_VERIFICATION("personalinformation/mobileverification"),
    APPOINTMENT_ARRIVAL_SETUP("appointmentarrival/setup"),
    APPOINTMENT_ARRIVAL_CHECKIN("appointmentarrival/checkin"),
    TIFF_ATTACHMENT("previewtiff"),
    MOBILE_APP_REVIEW("mobileappreview"),
    CONTINUING_CARE("continuingcare");

    /**
     * Zero means there is no string resource, and getName then formats the constant's name
     * instead.
     */
    private final int nameRes;
    private final String webMode;
    /**
     * Never null. A constant that lists no points gets an empty varargs array, which
     * isSecurityEnabled treats as open to everyone.
     */
    private final String[] securityPoints;

    BaseFeatureType(String webMode, String... securityPoints) {
        // Passes 0 as nameRes, the value getName treats as having no resource.
        this(0, webMode, securityPoints);
    }

    BaseFeatureType(int nameRes, String webMode, String... securityPoints) {
        this.nameRes = nameRes;
        this.webMode = webMode;
        this.securityPoints = securityPoints;
    }

    /** The portal page the feature opens; null for the features that open no page. */
    public String getWebMode() {
        return webMode;
    }

    public String getName(Context context) {
        if (nameRes != 0) {
            return context.getString(nameRes);
        }
        // For example, HEALTH_REMINDERS_LIST becomes health reminders list and then Health
        // reminders list; Locale.US keeps the lowercasing from changing with the device language.
        String name = name().replace('_', ' ').toLowerCase(Locale.US);
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The screen the feature opens in: the portal page for the feature, in the web screen. */
    public Class<? extends Activity> getActivityClass() {
        // Only constants with a web mode get the web screen; the overrides return native screens
        // instead.
        return webMode == null ? null : FeatureWebViewActivity.class;
    }

    /** Adds the feature's page and title to an intent of its screen. */
    public void modifyIntent(Intent intent, Context context) {
        // Extras already on the intent win, so a caller can set its own mode or title first. The
        // title is added even when there is no mode.
        if (webMode != null && !intent.hasExtra(FeatureWebViewActivity.EXTRA_MODE)) {
            intent.putExtra(FeatureWebViewActivity.EXTRA_MODE, webMode);
        }
        if (!intent.hasExtra(FeatureWebViewActivity.EXTRA_TITLE)) {
            intent.putExtra(FeatureWebViewActivity.EXTRA_TITLE, getName(context));
        }
    }

    public boolean isServerSupported() {
        return true;
    }

    public boolean isSecurityEnabled() {
        // Checks the session's current patient, using the overload below.
        return isSecurityEnabled(AppSession.getCurrentPatient());
    }

    /** The person has one of the feature's security points (any feature needs none). */
    public boolean isSecurityEnabled(IWPPerson person) {
        if (securityPoints.length == 0) {
            return true;
        }
        // A person who is not a PatientAccess, including null, fails every feature that lists
        // points, because the points cannot be checked.
        if (!(person instanceof PatientAccess)) {
            return false;
        }
        // For example, APPOINTMENTS_LIST passes for a person who holds only RECENTVISITS, because
        // the first matching point returns true.
        for (String point : securityPoints) {
            if (((PatientAccess) person).hasSecurityPoint(point)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFeatureEnabled() {
        return isFeatureEnabled(AppSession.getCurrentPatient());
    }

    public boolean isFeatureEnabled(IWPPerson person) {
        // Returns true unless a constant overrides it, as SCHEDULE_APPOINTMENT does.
        return true;
    }

    /** The intent of the feature's screen for the patient: the component's fragment in the component host where a component shows it. */
    public Intent getComponentIntent(Context context, PatientContext patientContext) {
        // Constants without an override, including the mode-based ones, get their intent from
        // SpringboardIntentFactory for this constant.
        return SpringboardIntentFactory.createFeatureIntent(context, this);
    }
}
