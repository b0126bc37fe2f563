/*
 * Parses the login service's XML reply into one object that then serves as the session's user.
 * parse walks the elements: it hands list and key/value elements to XmlParserUtil helpers, puts
 * feature masks into the features array by year, and passes every other element's text through
 * read. After parsing, initialize fills in missing names. The getters and the IPEUser methods then
 * read the stored values, while setStale and setLoginComplete record session state set from
 * outside.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.TicketEncryptionMethod;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The login service's reply: the outcome, the session ticket and settings, the server's feature
 * bits, and the signed-in user (the session's {@link IPEUser}).
 */
public class AuthenticateResponse implements XmlParsable, IPEUser {

    /** A server feature of one feature year: one bit of that year's feature mask. */
    private interface FeatureBit {
        /**
         * Declared here so that enums satisfy it with their built-in ordinal; a constant's
         * position in its enum is its bit number, so reordering or inserting constants changes
         * which server bit it reads.
         */
        int ordinal();

        default long getValue() {
            // Example: Available2016Features.TEST_RESULTS_LIST has ordinal 2 and value 4, so
            // testing it against the mask from getFeatures2016 checks bit 2.
            return 1L << ordinal();
        }
    }

    public enum Available2014Features implements FeatureBit { PatientEnteredFlowsheets }

    public enum Available2015Features implements FeatureBit { MobileOptimizedWeb, NonPatientBilling }

    public enum Available2016Features implements FeatureBit { PATIENT_FRIENDLY_NAME, PROVIDER_PHOTOS, TEST_RESULTS_LIST, CLINICAL_INFO }

    public enum Available2017Features implements FeatureBit {
        SHARE_EVERYWHERE, TODO, MYC3_PERSONALIZATION, MARK_HMTOPIC_COMPLETE, H2G_ENABLED, CARETEAM_SCHEDULING,
        PASSWORD_SERVICES, APPOINTMENT_FDI_LINKS
    }

    public enum Available2018Features implements FeatureBit {
        MYC3_NOTIFICATION_SETTINGS, MYCVC_TIMEZONE_CUSTOMIZATION, ENCOUNTER_PROBLEM_LIST, ENCOUNTERSPECIFIC_MEDICATIONS,
        EDUCATION, HAPPENING_SOON, TREATMENT_TEAM, MO_DIRECT_URL, NPP_MOBILE_OPTIMIZED_JUMP
    }

    public enum Available2019Features implements FeatureBit {
        HomePage, UseHomePage, TwoFactorOptIn, HMScheduling, Patient_Created_Task, TODO_PROGRESS,
        MYC3_TASK_TYPE_NOTIFICATIONS, TREATMENT_TEAM, PANEL_APPOINTMENTS, H2GAffiliateBranding, GENERIC_MO_JUMP,
        NewCommunityConnectionAlert, H2GPP_ASYN_LOADING
    }

    public enum Available2020Features implements FeatureBit {
        MO_MESSAGES, MO_SHORTCUT_PERSONALIZATION, EXPLORE_MORE_AUDITING, COVID_STATUS, MO_TO_DO_CHANGE_DETAILS,
        BRANDING_PATHS_LOOKUP, TO_DO_PERSISTENT_QUESTIONNAIRES
    }

    public enum Available2021Features implements FeatureBit {
        TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS, UPCOMING_ORDERS, HP_REMOVE_FUN_ICONS, HOW_TO_VIDEOS,
        MO_PERSONAL_INFORMATION, MO_TO_DO, EMMI_EDUCATION, COVID_PDF, MO_IMMUNIZATIONS, PRELOGIN_COVID,
        COVID_REGISTRY_QUERY, COVID_VACCINE_RECONCILIATION, COVID_STATUS_ALWAYS_ON, COVID_TEST_RESULTS,
        COVID_CREDENTIALS_HOW_TO_VIDEO
    }

    /**
     * Parsed from the twofactorstatus element by exact constant name.
     */
    public enum TwoFactorAuthenticationStatus { Disabled, NotRequired, Unknown, EnrollmentRequired, Required }

    /**
     * Stays LoginServerError when the reply has no status element, so a reply without an outcome
     * reads as a server failure.
     */
    private AuthenticationService.LoginResult loginResult = AuthenticationService.LoginResult.LoginServerError;
    private String ticket;
    private String homeUrl = "";
    private boolean maxAttemptsExceeded;
    private boolean cannotResetPassword;
    /**
     * One mask per feature year, indexed by year minus 2011, so slots 0 through 10 hold 2011
     * through 2021; years outside that range are dropped.
     */
    private final long[] features = new long[11];
    private boolean readOnlyServer;
    private String username;
    private String name = "";
    private String nickname = "";
    private String accountId = "";
    private String communityConsentStatus = "";
    /**
     * True until the reply says otherwise through ispatient.
     */
    private boolean patient = true;
    private final List<String> accessTypes = new ArrayList<>();
    private final List<String> securityPoints = new ArrayList<>();
    /**
     * Stays None when the reply has no termsconditions element.
     */
    private String termsConditions = "None";
    private boolean rxRefillAllowed;
    private boolean showNonProductionWarning;
    private boolean finlandEnvironment;
    private boolean usingBluetoothBeacons;
    /**
     * Null until the reply has a twofactorstatus element.
     */
    private TwoFactorAuthenticationStatus status;
    private String allowed;
    private boolean trusted;
    private TicketEncryptionMethod selectedMethod;
    /**
     * Whole numbers from the reply; 0 when the element is absent.
     */
    private int idleTimeout;
    private int sessionTimeout;
    private String brandingPath;
    private String websiteName;
    /**
     * Key/value pairs from the settings element, filled in place by
     * XmlParserUtil.readKeyValueArray.
     */
    private final HashMap<String, String> settings = new HashMap<>();
    /**
     * Set through setStale and reported by isTimeout.
     */
    private boolean stale;
    private boolean loginComplete;

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Tag names are lowercased first, so matching ignores case; each branch reads its
        // element's content before the next event is taken.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.startsWith("features20")) {
                    // substring(8) drops the word features and leaves the year: features2016 gives
                    // 2016 and index 5.
                    int index = Integer.parseInt(tag.substring(8)) - 2011;
                    // The text is read before the range check, so the parser moves past the
                    // element even when the year is ignored.
                    String text = parser.nextText().trim();
                    if (index >= 0 && index < features.length) {
                        // A mask is a decimal long; a repeated year element overwrites the earlier
                        // value.
                        features[index] = Long.parseLong(text);
                    }
                } else if (tag.equals("accesstypes")) {
                    XmlParserUtil.parseStringList(parser, event, accessTypes, parser.getName());
                } else if (tag.equals("securitypoints")) {
                    XmlParserUtil.parseStringList(parser, event, securityPoints, parser.getName());
                } else if (tag.equals("settings")) {
                    XmlParserUtil.readKeyValueArray(parser.getName(), "key", "value", parser, settings);
                } else {
                    // Every other element is read as trimmed text; read ignores names it does not
                    // know.
                    read(tag, parser.nextText().trim());
                }
            }
            event = parser.next();
        }
    }

    private void read(String tag, String text) {
        // Cases match the lowercased tag names passed in by parse.
        switch (tag) {
            case "status":
                // valueOf needs the text to be a LoginResult constant name exactly as written,
                // case included; otherwise it throws IllegalArgumentException.
                loginResult = AuthenticationService.LoginResult.valueOf(text);
                break;
            case "ticket":
                ticket = text;
                break;
            case "homeurl":
                homeUrl = text;
                break;
            case "maxattemptsexceeded":
                // Boolean.parseBoolean yields true only for the word true in any case, so any
                // other text, including empty text, gives false.
                maxAttemptsExceeded = Boolean.parseBoolean(text);
                break;
            case "cannotresetpassword":
                cannotResetPassword = Boolean.parseBoolean(text);
                break;
            case "readonlyserver":
                readOnlyServer = Boolean.parseBoolean(text);
                break;
            case "username":
                username = text;
                break;
            case "name":
                name = text;
                break;
            case "nickname":
                nickname = text;
                break;
            case "accountid":
                accountId = text;
                break;
            case "communityconsentstatus":
                communityConsentStatus = text;
                break;
            case "ispatient":
                patient = Boolean.parseBoolean(text);
                break;
            case "termsconditions":
                termsConditions = text;
                break;
            case "allowrxrefill":
                rxRefillAllowed = Boolean.parseBoolean(text);
                break;
            case "shownonproductionwarning":
                showNonProductionWarning = Boolean.parseBoolean(text);
                break;
            case "finlandenvironment":
                finlandEnvironment = Boolean.parseBoolean(text);
                break;
            case "usingbluetoothbeacons":
                usingBluetoothBeacons = Boolean.parseBoolean(text);
                break;
            case "twofactorstatus":
                // Same exact-name rule as status; the field stays null when the element is absent.
                status = TwoFactorAuthenticationStatus.valueOf(text);
                break;
            case "twofactormethods":
                allowed = text;
                break;
            case "trusted":
                trusted = Boolean.parseBoolean(text);
                break;
            case "ticketencryptionmethod":
                // The number is mapped through TicketEncryptionMethod.getEnum; non-numeric text
                // makes parseInt throw NumberFormatException.
                selectedMethod = TicketEncryptionMethod.getEnum(Integer.parseInt(text));
                break;
            case "idletimeout":
                // Integer.parseInt accepts only a whole decimal number; an absent element leaves
                // the value at 0.
                idleTimeout = Integer.parseInt(text);
                break;
            case "sessiontimeout":
                sessionTimeout = Integer.parseInt(text);
                break;
            case "brandingpath":
                brandingPath = text;
                break;
            case "websitename":
                websiteName = text;
                break;
            default:
                break;
        }
    }

    /**
     * Readies the response to stand for the signed-in user: a user without a name of their own
     * goes by their username.
     */
    public void initialize() {
        // Example: with no name and username user1, both name and nickname become user1; with a
        // null username and no names, both become empty.
        if (StringHelper.isNullOrEmpty(name)) {
            name = username == null ? "" : username;
        }
        // Runs after the name fallback, so an empty nickname takes the final name.
        if (StringHelper.isNullOrEmpty(nickname)) {
            nickname = name;
        }
    }

    public AuthenticationService.LoginResult getLoginResult() {
        return loginResult;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public boolean isMaxAttemptsExceeded() {
        return maxAttemptsExceeded;
    }

    public boolean cannotResetPassword() {
        return cannotResetPassword;
    }

    /**
     * Each year getter returns the slot at year minus 2011 in features, or 0 when the reply had no
     * mask for that year.
     */
    public long getFeatures2011() {
        return features[0];
    }

    public long getFeatures2012() {
        return features[1];
    }

    public long getFeatures2013() {
        return features[2];
    }

    public long getFeatures2014() {
        return features[3];
    }

    public long getFeatures2015() {
        return features[4];
    }

    public long getFeatures2016() {
        return features[5];
    }

    public long getFeatures2017() {
        return features[6];
    }

    public long getFeatures2018() {
        return features[7];
    }

    public long getFeatures2019() {
        return features[8];
    }

    public long getFeatures2020() {
        return features[9];
    }

    public long getFeatures2021() {
        return features[10];
    }

    public boolean isReadOnlyServer() {
        return readOnlyServer;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCommunityConsentStatus() {
        return communityConsentStatus;
    }

    public boolean isPatient() {
        return patient;
    }

    /**
     * Returns the field's own list, so changes made by callers show here.
     */
    public List<String> getAccessTypes() {
        return accessTypes;
    }

    public List<String> getSecurityPoints() {
        return securityPoints;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }

    public String getTicket() {
        return ticket;
    }

    public String getTermsConditions() {
        return termsConditions;
    }

    public boolean isRxRefillAllowed() {
        return rxRefillAllowed;
    }

    public boolean shouldShowNonProductionWarning() {
        return showNonProductionWarning;
    }

    public boolean isFinlandEnvironment() {
        return finlandEnvironment;
    }

    public boolean isUsingBluetoothBeacons() {
        return usingBluetoothBeacons;
    }

    public TwoFactorAuthenticationStatus getStatus() {
        return status;
    }

    public String getAllowed() {
        return allowed;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public TicketEncryptionMethod getSelectedMethod() {
        return selectedMethod;
    }

    /** Minutes of inactivity before the session is locked; 0 for the default. */
    public int getIdleTimeout() {
        return idleTimeout;
    }

    /** Minutes a session may last; 0 for no limit. */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public String getBrandingPath() {
        return brandingPath;
    }

    public String getWebsiteName() {
        return websiteName;
    }

    public HashMap<String, String> getSettings() {
        return settings;
    }

    /**
     * Set from outside once login finishes; parse never changes it.
     */
    public void setLoginComplete(boolean loginComplete) {
        this.loginComplete = loginComplete;
    }

    public boolean isLoginComplete() {
        return loginComplete;
    }

    //region IPEUser

    @Override
    public String getIdentifier() {
        // Falls back to the username when the reply gave no account ID; for example, an empty
        // accountId and username user1 give user1.
        return StringHelper.isNullOrEmpty(accountId) ? username : accountId;
    }

    @Override
    public String getNickname(Context context, boolean formal) {
        // Formal asks for the full name, otherwise the nickname is returned; context is not used.
        return formal ? name : nickname;
    }

    @Override
    public String getLocaleString() {
        return LocaleUtil.getLocaleTag();
    }

    @Override
    public String getDeviceID() {
        return epic.mychart.android.library.utilities.DeviceStateUtil.getDeviceId();
    }

    @Override
    public boolean hasSecurityPoint(String securityPoint) {
        // Only the query is uppercased with Locale.US, so stored points match only if the server
        // sent them in upper case; a query of labs matches a stored LABS.
        return securityPoints.contains(securityPoint.toUpperCase(Locale.US));
    }

    @Override
    public boolean isTimeout() {
        // The session counts as timed out only after setStale(true).
        return stale;
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {
        // Ignores urlType and returns the single web-service URL from MyChartManager.
        return MyChartManager.getUrlForWebServices();
    }

    @Override
    public String getToken(TokenType tokenType) {
        // Ignores tokenType and returns the ticket that AppSession holds, not the ticket field
        // parsed here.
        return AppSession.getTicket();
    }

    //endregion
}
