/*
 * Models one organization's login and branding entry, built three ways: parse fills it from
 * phonebook XML elements, createBrandedServer builds it from the app's branding resources, and
 * createCustomServer builds it from a user-entered server preference. Scalar fields hold identity
 * and labels, while an options map feeds lazily cached getters for URLs, colors, hosts and login
 * switches. Several getters read the map once and keep the result, so the map should be complete
 * before they are first called. Relative "./" URLs are anchored to the custom server's scheme and
 * authority. Per-organization preferences hold the remember-username, saved-username and SAML
 * flags. Entries travel between components as a Parcel whose write and read order must match.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.LocationSettingsChecker;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.ThemeProvider;
import epic.mychart.android.library.utilities.AccountIdHasher;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.BinaryUtil;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.CookieManager2;
import epic.mychart.android.library.utilities.DeviceStateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An organization entry, read either from the phonebook or from the app's branding resources.
 *
 */
public class WebServer implements IParcelable, IPEOrganization, IPETheme, IAuthenticationComponentAPI.IPhonebookEntry {
    // When set, takes precedence over the configured branding URL.
    private static String brandingUrlOverride;

    /**
     * Classifies the custom server preference: NONE when it is blank, PHONEBOOK when its last path
     * segment ends in ".xml", and WEBSERVER otherwise. getCustomServerType derives it.
     */
    public enum CustomServerType {
        CUSTOM_SERVER_NONE,
        CUSTOM_SERVER_WEBSERVER,
        CUSTOM_SERVER_PHONEBOOK
    }
    /**
     * Keys looked up in the settings map. createBrandedServer writes several of them itself, while
     * phonebook entries get theirs from the ArrayOfOptions element read in parse.
     */
    private static final String DEFAULT_COLOR_KEY = "DEFAULTCOLOR";
    private static final String PASSWORD_RECOVER_URL_KEY = "PASSWORDRECOVERYURL";
    private static final String USERNAME_RECOVER_URL_KEY = "USERNAMERECOVERYURL";
    private static final String ALLOWED_HOSTS_KEY = "ANDROIDALLOWEDHOSTS";
    private static final String ALLOWED_LANGUAGES_KEY = "ALLOWEDLANGUAGES";
    private static final String CUSTOM_LOGIN_URL_KEY = "ANDROIDCUSTOMLOGIN";
    private static final String DEFAULT_LANGUAGE_KEY = "DEFAULTLANGUAGE";
    private static final String SIGNUP_URL_KEY = "SIGNUPURL";
    private static final String BACKGROUND_COLOR_KEY = "LOGINBGCOLOR";
    private static final String SIGNUP_BACKGROUND_COLOR_KEY = "THEMECOLOR";
    private static final String USE_HOMEPAGE_NEW = "USENEWHOMEPAGE";
    private static final String DISABLE_SECONDARY_LOGIN = "DISABLESECONDARYLOGIN";
    private static final String DISABLE_USERNAME_PASSWORD_LOGIN = "DISABLEUSERNAMEPASSWORDLOGIN";
    private static final String TURN_OFF_APP_REVIEW_CARD = "TURNOFFARCARD";

    /**
     * Lazily split from the MNEMONICS setting by getMnemonics and consulted by getSearchRank after
     * all other fields.
     */
    private String[] mnemonics = null;
    /**
     * Options map behind most lazily derived getters. setSettings replaces it whole, parse fills
     * it in place, and writeToParcel serializes it whole.
     */
    private HashMap<String, String> settings = new HashMap<>();
    private String country;
    private String orgId;
    private String organizationName;
    private String websiteName;
    private String myChartBrandName;
    private String serverUrl;
    /**
     * Stored through resolveUrl, so a "./" value from a phonebook entry is already absolute here.
     */
    private String imageHandle;
    /**
     * Null until getAuthenticatedLoginUrl reads the setting; createBrandedServer assigns it
     * directly, so getCustomLoginUrl can return null for other entries that have not been asked
     * yet.
     */
    private String customLoginUrl;
    private String usernameLabel;
    private String passwordLabel;
    /**
     * Raw setting strings cached on first check; isUsernamePasswordLoginDisabled and
     * isSecondaryLoginDisabled interpret them.
     */
    private String usernamePasswordLoginDisabled;
    private String secondaryLoginDisabled;
    /**
     * Trimmed pieces of locationsText, or null when that text was blank.
     */
    private String locations[];
    private String passwordRecoveryUrl;
    private String usernameRecoveryUrl;
    private String signupUrl;
    private String brandLogoUrl;
    private String samlLoginDomain;
    private String locationsText;
    /**
     * Null until getLoginImageUrl computes it.
     */
    private String loginImageUrl = null;
    /**
     * Derived from ANDROIDALLOWEDHOSTS on first request, though createBrandedServer assigns it up
     * front. It is not parcelled, so a copy read from a Parcel derives it again from the settings
     * map.
     */
    private ArrayList<String> allowedHosts;
    /**
     * 0 means not yet computed, and -1 is stored when the matching color setting is missing;
     * themeColor follows the same rule.
     */
    private int loginBackgroundColor = 0;
    private int themeColor = 0;
    /**
     * Boxed so that null can mark a value not yet read.
     */
    private Integer defaultColor;
    /**
     * Kept apart from allowedHosts; only setOrganizationAllowedHosts changes it, and it is carried
     * through the Parcel.
     */
    private ArrayList<String> organizationAllowedHosts = new ArrayList<>();
    /**
     * Defaults to true and is not parcelled, so an entry read back from a Parcel reports true.
     */
    private boolean loadHomepageMenus = true;
    private boolean useNewHomepage = false;
    /**
     * The bitmaps live only in memory and are not written to the Parcel.
     */
    private Bitmap brandBanner;
    private Bitmap loginBanner;
    private Bitmap headerBackground;
    private Bitmap actionBarLogo;
    private boolean turnOffAppReviewCard = false;
    /**
     * Default instance until setBrandingConfiguration replaces it; written to the Parcel as a
     * Serializable.
     */
    private MyChartBrandingConfiguration brandingConfiguration = new MyChartBrandingConfiguration();
    private String loginConfigFileUrl;
    private String websiteBrandingUrl;

    /**
     * Filled on demand by getSamlLoginCookiesToPersist from the comma separated SAML cookie
     * setting.
     */
    private ArrayList<String> samlCookiesToPersist = new ArrayList<String>();

    /**
     * Leaves every field at its initializer; parse or the factory methods fill it afterwards.
     */
    public WebServer() {
    }


    /**
     * Reads the flag stored under the org ID followed by "isSamlLogin", defaulting to false when
     * it was never written.
     */
    public static boolean isSamlLogin(String orgId) {
        return (PreferenceStore.getBoolean(orgId + "isSamlLogin", false));
    }

    /**
     * Uses the first source that applies: a non-blank override, then the custom server preference
     * when it points at a plain web server, else the trimmed branding string resource. A phonebook
     * custom server does not count here and falls through to the resource.
     */
    public static String getBrandingUrl(Context ctx) {
        if (!StringUtils.isNullOrWhiteSpace(brandingUrlOverride)) {
            return brandingUrlOverride;
        }
        if (getCustomServerType() == CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            return PreferenceStore.getString(MyChartManager.sPrefKeyCustomServer);
        } else {
            return ctx.getString(R.string.Branding_URL).trim();
        }
    }

    /** Remembers the username of the organization's next logins. */
    public static void rememberLogin(String orgId) {
        // Writes the same key that getRememberUserKey builds, so this is the static equivalent of
        // setRememberUsernameSetting(true) for that org.
        PreferenceStore.putBoolean("Preference_SaveUsername" + orgId, true);
    }

    public static void setSamlLogin(String orgId) {
        // Counterpart of isSamlLogin; it only ever stores true.
        PreferenceStore.putBoolean(orgId + "isSamlLogin", true);
    }
    /**
     * Splits the MNEMONICS setting on pipe characters once and caches the array, so "A|B" gives
     * ["A", "B"]. Without the setting the array holds a single empty entry, which matchSearchTerm
     * rejects as empty.
     */
    private String[] getMnemonics() {
        if (mnemonics == null) {
            mnemonics = (getSettings().containsKey("MNEMONICS")
                    ? getSettings().get("MNEMONICS").split("\\|")
                    : new String[] {""});
        }
        return mnemonics;
    }


    /** The home page menus of the user's persons have been loaded since login. */
    public boolean areMenusLoaded() {
        // Depends only on the home page component's static menu list, not on this entry, so every
        // instance gives the same answer.
        return !HomePageComponentAPI.getStaticMenus().isEmpty();
    }

    public boolean isLoadHomepageMenus() {
        return loadHomepageMenus;
    }

    public boolean isUsingNewHomepage() {
        return useNewHomepage;
    }

    public Bitmap getHeaderBackground(Context context) {
        // Decoded from the drawable on first use and reused; the cast requires the resource to be
        // a bitmap drawable.
        if (headerBackground == null) {
            headerBackground = ((BitmapDrawable) ColorUtil2.getDrawable(context, R.drawable.branding_header_background)).getBitmap();
        }
        return headerBackground;
    }

    /**
     * Returns the organization's custom login url. For SAML logins, query parameters relaying the
     * local login options are appended.
     * @param context
     * @return The url to launch in a web view if we are using a custom url for log in
     */
    public String getAuthenticatedLoginUrl(Context context) {
        // The raw URL comes from the ANDROIDCUSTOMLOGIN setting and is resolved once. A missing
        // setting caches an empty string, which hasCustomLoginUrl treats as no custom login.
        if (customLoginUrl == null)
        {
            customLoginUrl = (getSettings().containsKey(CUSTOM_LOGIN_URL_KEY)
                    ? getSettings().get(CUSTOM_LOGIN_URL_KEY)
                    : "");
            customLoginUrl = resolveUrl(customLoginUrl);
        }
        // The SAML parameters are applied on each call rather than cached, so they reflect the
        // passcode and biometric state at the moment of the call.
        if (!isSamlLogin(orgId)) {
            return customLoginUrl;
        } else {
            return appendAuthParams(context, customLoginUrl);
        }
    }

    @Override
    public void deleteRememberUserSetting() {
        // Removes the key built from this entry's org ID, so getRememberUsernameSetting falls back
        // to false.
        PreferenceStore.remove(getRememberUserKey());
    }

    @Override
    public void deleteSavedUsername() {
        PreferenceStore.remove(getSavedUsernameKey());
    }


    // Only the organization ID is compared.
    @Override
    public boolean equals(Object o) {
        // Two entries are equal when both org IDs are null or the IDs match by String.equals. This
        // agrees with hashCode, which also uses only orgId.
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain WebServer.
        if (WebServer.class != o.getClass()) {
            return false;
        }
        WebServer other = (WebServer) o;
        if (getOrgId() == null) {
            if (other.getOrgId() != null) {
                return false;
            }
        } else if (!getOrgId().equals(other.getOrgId())) {
            return false;
        }
        return true;
    }

    /**
     * The default color of the org
     * @return
     */
    public Integer getDefaultColor() {
        // Parsed once with Integer.valueOf, so the setting must be a decimal integer or a
        // NumberFormatException escapes. A missing setting caches 0, which is non-null and is not
        // looked up again.
        if (defaultColor == null)
        {
            defaultColor = getSettings().containsKey(DEFAULT_COLOR_KEY)
                    ? Integer.valueOf(getSettings().get(DEFAULT_COLOR_KEY))
                    : 0;
        }
        return defaultColor;
    }

    /**
     * Will return either the label specified in the branding configuration or "Password" if no label
     * is specified or if the app is not branded.
     * @param context
     * @return
     */
    public String getPasswordLabel(Context context) {
        // A null or blank configured label falls back to the localized default string resource.
        if (StringUtils.isNullOrWhiteSpace(passwordLabel)) {
            return context.getString(R.string.wp_login_password);
        }
        return passwordLabel;
    }

    @Override
    public Collection<? extends String> getAllowedHosts() {
        // Built once from the comma separated ANDROIDALLOWEDHOSTS setting: blank pieces are
        // skipped and the rest are trimmed, so "a.org, , b.org" yields [a.org, b.org].
        if (allowedHosts == null) {
            // Initialize the allowed hosts
            allowedHosts = new ArrayList<>(0);
            String hosts = getSettings().containsKey(ALLOWED_HOSTS_KEY)
                    ? getSettings().get(ALLOWED_HOSTS_KEY)
                    : "";
            if (!StringUtils.isNullOrWhiteSpace(hosts)) {
                String[] splitAllowedHosts = hosts.split(",");
                allowedHosts.ensureCapacity(splitAllowedHosts.length);
                for (String allowedHost : splitAllowedHosts) {
                    if (!StringUtils.isNullOrWhiteSpace(allowedHost)) {
                        allowedHost = allowedHost.trim();
                        // A lone "." stands for the phonebook's own host. Under a phonebook custom
                        // server it becomes the host of the custom server preference URL, so
                        // "a.org, ." yields a.org plus that host; under other server types it is
                        // kept as ".".
                        if (allowedHost.equals(".") && getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                            allowedHost = Uri.parse(PreferenceStore.getString(MyChartManager.sPrefKeyCustomServer)).getHost().trim();
                        }

                        allowedHosts.add(allowedHost);
                    }
                }
            }
        }

        return allowedHosts;
    }

    @Override
    public String getBackgroundImageUrl() {
        // Same value as getBrandBackgroundUrl, taken from the branding configuration.
        return getBrandBackgroundUrl();
    }

    @Override
    public String getBaseImageUrlPath() {
        return getBrandingConfiguration().getBaseImageUrl();
    }

    @Override
    public void getBrandHeader(final Context context, final IImageLoaderListener listener) {
        // Without a remote background URL, the local header bitmap goes to the listener at once,
        // with null as the second argument. Otherwise ImageLoader fetches the URL and reports to
        // the same listener.
        if (StringUtils.isNullOrWhiteSpace(getBrandBackgroundUrl())) {
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), getHeaderBackground(context)), null);
        } else {
            // Held in a final local so the anonymous data source returns the URL as it was when
            // this call began.
            final String backgroundUrl = getBrandBackgroundUrl();
            ImageLoader.loadImage(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return backgroundUrl;
                }
            }, listener);
        }
    }

    @Override
    public void getBrandLogo(final Context context, final IImageLoaderListener listener, boolean lightTheme) {
        // Same pattern as getBrandHeader: the local logo bitmap goes out at once when there is no
        // remote logo URL, otherwise ImageLoader loads the URL.
        if (StringUtils.isNullOrWhiteSpace(getBrandLogoUrl())) {

            // lightTheme only matters on the first call, because getLoginLogo caches its bitmap.
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), getLoginLogo(context, lightTheme)), null);
        } else {
            final String logoUrl = getBrandLogoUrl();
            ImageLoader.loadImage(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return logoUrl;
                }
            }, listener);
        }
    }

    @Override
    public int getBrandedColor(Context context, IPETheme.BrandedColor color) {
        return getBrandingConfiguration().getBrandedColor(context, color);
    }

    /**
     * @return The organization's custom login url, or null if it has not been loaded yet.
     */
    @Override
    public String getCustomLoginUrl() {
        // Returns the cached field as it stands, without the SAML parameters that
        // getAuthenticatedLoginUrl adds.
        return customLoginUrl;
    }

    @Override
    public String getCustomString(Context appContext, OrganizationCustomString key) {
        // Maps the interface key to a CustomStrings type before the lookup; this entry's data does
        // not affect the result.
        CustomStrings.StringType apiKey = CustomStrings.StringType.getStringType(key);
        return CustomStrings.getString(appContext, apiKey);
    }

    @Override
    public boolean getHasAcordexLicense() {
        return getBrandingConfiguration().hasAcordexLicense();
    }

    @Override
    public String getIdentifier() {
        return orgId;
    }

    @Override
    public int getLoginBackgroundColor(Context context) {
        // Builds a fresh ServerColors from this entry on every call; nothing is cached here.
        ServerColors colors = new ServerColors(context, this);
        return colors.getLoginBackgroundColor();
    }

    @Override
    public String getLoginConfigFileUrl() {
        return loginConfigFileUrl;
    }

    @Override
    public int getLoginStatusBarColor(Context context) {
        ServerColors colors = new ServerColors(context, this);
        return colors.getStatusBarColor();
    }

    @Override
    public String getMyChartBrandName() {
        return myChartBrandName;
    }

    @Override
    public int getNeutralButtonColor(Context context) {
        // Reads the active theme from ThemeProvider rather than this entry, so the result follows
        // whichever theme is current.
        return ThemeProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR);
    }

    @Override
    public int getNeutralButtonTextColor(Context context) {
        return ThemeProvider.getCurrentTheme().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    /**
     * Returns the organization's image handle.
     */
    @Override
    public String getOrgLogoUrl() {
        // The image handle doubles as the organization logo URL.
        return getImageHandle();
    }

    @Override
    public ArrayList<String> getOrganizationAllowedHosts() {
        return organizationAllowedHosts;
    }

    /**
     * Returns the password label as configured for the organization; may be null or empty.
     */
    @Override
    public String getPasswordText() {
        return passwordLabel;
    }

    @Override
    public boolean getRememberUsernameSetting() {
        // Reads the key "Preference_SaveUsername" plus the org ID, defaulting to false when it was
        // never stored.
        return PreferenceStore.getBoolean(getRememberUserKey(), false);
    }

    @Override
    public ArrayList<String> getSamlLoginCookiesToPersist() {
        // Re-parses SAMLLOGINCOOKIESTOPERSIST whenever the cached list is empty, splitting on
        // commas and trimming, so " a , b" gives [a, b]. Without the setting the list stays empty
        // and the lookup runs again on the next call.
        if (samlCookiesToPersist == null || samlCookiesToPersist.isEmpty()) {
            String cookies = settings.containsKey("SAMLLOGINCOOKIESTOPERSIST") ? settings.get("SAMLLOGINCOOKIESTOPERSIST") : "";
            if (!StringUtils.isNullOrWhiteSpace(cookies)) {
                ArrayList<String> cookiesList = new ArrayList<String>(Arrays.asList(cookies.split(",")));
                for (String cookie : cookiesList) {
                    samlCookiesToPersist.add(cookie.trim());
                }
            }
        }
        return samlCookiesToPersist;
    }

    @Override
    public String getSamlLoginDomainToUseForCookiesToPersist() {
        if (samlLoginDomain == null) {
            // Cached on first read; a missing setting caches an empty string.
            samlLoginDomain = settings.containsKey("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST") ? settings.get("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST") : "";
        }
        return samlLoginDomain;
    }

    @Override
    public String getSavedUsername() {
        // Returns an empty string when no username was saved for this org ID.
        return (PreferenceStore.getString(getSavedUsernameKey(), ""));
    }

    @Override
    public String getUrl() {
        // Formatted by CookieManager2.formatUrl on every call; a null server URL gives an empty
        // string.
        if (serverUrl != null) {
            return CookieManager2.formatUrl(serverUrl);
        }
        return "";
    }

    public String getUsernameLabel(Context context) {
        // A null or blank configured label falls back to the localized default string resource.
        if (StringUtils.isNullOrWhiteSpace(usernameLabel)) {
            return context.getString(R.string.wp_login_username);
        }
        return usernameLabel;
    }

    /**
     * Returns the username label as configured for the organization; may be null or empty.
     */
    @Override
    public String getUsernameText() {
        return usernameLabel;
    }

    @Override
    public String getWebsiteBrandingUrl() {
        return websiteBrandingUrl;
    }

    @Override
    public String getWebsiteName() {
        return websiteName;
    }

    boolean hasCustomLoginUrl(Context context) {
        // True when the login URL, including any SAML parameters, is non-empty. Calling it
        // triggers the lazy read in getAuthenticatedLoginUrl.
        return !StringHelper.isNullOrEmpty((CharSequence)getAuthenticatedLoginUrl(context));
    }

    @Override
    public boolean hasBiometricsSetUp(Context context) {
        // All three must hold: the settings allow secondary login, biometric hardware is
        // available, and a biometric enrolment is recorded for this org ID.
        return !isSecondaryLoginDisabled() && BiometricUtils.isBiometricAvailable(context) && DeviceStateUtil.isBiometricSetUp(getOrgId());
    }

    @Override
    public boolean hasPasscodeSetUp() {
        // Needs secondary login allowed by the settings and a passcode recorded for this org ID.
        return !isSecondaryLoginDisabled() && DeviceStateUtil.isPasscodeSetUp(getOrgId());
    }

    @Override
    public int hashCode() {
        // Standard 31-based hash over orgId alone, matching equals: a null ID gives 31, otherwise
        // 31 plus orgId.hashCode().
        final int prime = 31;
        int result = 1;
        result = prime * result + ((orgId == null) ? 0 : orgId.hashCode());
        return result;
    }

    /**
     * Checks to see if the feature can be used for the current organization.
     *
     * @param feature A feature to check.
     * @return If the feature was available for use in this organization.
     */
    @Override
    public boolean isFeatureAvailable(SupportedFeature feature) {

        // Each feature maps to one capability flag that AppSession holds for the current session,
        // grouped by the year classes of AuthenticateResponse. HOME_PAGE is the only case that
        // also reads this entry's own data.
        switch (feature) {
            case SHARE_EVERYWHERE:
                return AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.SHARE_EVERYWHERE);
            case MYC3_NOTIFICATION_SETTINGS:
                return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.MYC3_NOTIFICATION_SETTINGS);
            case PATIENT_FRIENDLY_NAME:
                return AppSession.is2016FeatureAvailable(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME);
            case PATIENT_ENTERED_FLOWSHEETS:
                return AppSession.is2014FeatureAvailable(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
            case TO_DO:
                return AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.TODO);
            case MYC3_PERSONALIZATION:
                return AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.MYC3_PERSONALIZATION);
            case MARK_HMTOPIC_COMPLETE:
                return AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.MARK_HMTOPIC_COMPLETE);
            case MOBILE_OPTIMIZED_WEB:
                return AppSession.is2015FeatureAvailable(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
            case MYC3_TIMEZONE_CUSTOMIZATION:
                return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.MYCVC_TIMEZONE_CUSTOMIZATION);
            case HOME_PAGE:
                // Needs the server's HomePage capability plus either the UseHomePage workflow flag
                // or this entry's branding flag. For example, server true, workflow false and
                // branding true gives true, while server false always gives false.
                boolean serverFeatureAvailable = AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.HomePage);
                boolean availableInContextFromWorkflow = AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.UseHomePage);
                boolean availableInContextFromBranding = isUsingNewHomepage();
                return serverFeatureAvailable && ((availableInContextFromWorkflow || availableInContextFromBranding));
            case PROBLEM_LIST:
                return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.ENCOUNTER_PROBLEM_LIST);
            case ENCOUNTERSPECIFIC_MEDICATIONS:
                return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.ENCOUNTERSPECIFIC_MEDICATIONS);
            case EDUCATION:
                return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.EDUCATION);
            case PROVIDER_PHOTOS:
                return AppSession.is2016FeatureAvailable(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
            case HAPPY_TOGETHER:
                return AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.H2G_ENABLED);
            case HAPPENING_SOON:
                return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.HAPPENING_SOON);
            case TEST_RESULTS:
                return AppSession.is2016FeatureAvailable(AuthenticateResponse.Available2016Features.TEST_RESULTS_LIST);
            case CLINICAL_INFO:
                return AppSession.is2016FeatureAvailable(AuthenticateResponse.Available2016Features.CLINICAL_INFO);
            case TREATMENT_TEAM:
                return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.TREATMENT_TEAM);
            case CARETEAM_SCHEDULING:
                return AppSession.is2017FeatureAvailable(AuthenticateResponse.Available2017Features.CARETEAM_SCHEDULING);
            case MO_DIRECT_URL:
                return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.MO_DIRECT_URL);
            case NPP_MOBILE_OPTIMIZED_WEB:
                return AppSession.is2018FeatureAvailable(AuthenticateResponse.Available2018Features.NPP_MOBILE_OPTIMIZED_JUMP);
            case TWO_FACTOR_OPT_IN:
                return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.TwoFactorOptIn);
            case HM_SCHEDULING:
                return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.HMScheduling);
            case PATIENT_CREATED_TASK:
                return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.Patient_Created_Task);
            case TO_DO_PROGRESS:
                return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.TODO_PROGRESS);
            case H2G_ACTIONS:
                // Delegates to AppSession instead of testing a single year flag.
                return AppSession.areH2GActionsAvailable();
            case MYC3_TASK_TYPE_NOTIFICATIONS:
                return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.MYC3_TASK_TYPE_NOTIFICATIONS);
            case TREATMENT_TEAM_2019:
                return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.TREATMENT_TEAM);
            case PANEL_APPOINTMENTS:
                return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS);
            case MO_MESSAGES:
                return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.MO_MESSAGES);
            case MO_SHORTCUT_PERSONALIZATION:
                return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.MO_SHORTCUT_PERSONALIZATION);
            case EXPLORE_MORE_AUDITING:
                return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.EXPLORE_MORE_AUDITING);
            case COVID_STATUS:
                return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.COVID_STATUS);
            case MO_TO_DO_CHANGE_DETAILS:
                return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.MO_TO_DO_CHANGE_DETAILS);
            case BRANDING_PATHS_LOOKUP:
                return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP);
            case TO_DO_PERSISTENT_QUESTIONNAIRES:
                return AppSession.is2020FeatureAvailable(AuthenticateResponse.Available2020Features.TO_DO_PERSISTENT_QUESTIONNAIRES);
            case TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS);
            case UPCOMING_ORDERS:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.UPCOMING_ORDERS);
            case HP_REMOVE_FUN_ICONS:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.HP_REMOVE_FUN_ICONS);
            case HOW_TO_VIDEOS:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.HOW_TO_VIDEOS);
            // Shares the HomePage capability flag with HOME_PAGE but ignores the workflow and
            // branding flags.
            case LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT:
                return AppSession.is2019FeatureAvailable(AuthenticateResponse.Available2019Features.HomePage);
            case MO_PERSONAL_INFORMATION:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.MO_PERSONAL_INFORMATION);
            case MO_TO_DO:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.MO_TO_DO);
            case EMMI_EDUCATION:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.EMMI_EDUCATION);
            case COVID_PDF:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.COVID_PDF);
            case MO_IMMUNIZATIONS:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.MO_IMMUNIZATIONS);
            case PRELOGIN_COVID_STATUS:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.PRELOGIN_COVID);
            case COVID_REGISTRY_QUERY:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.COVID_REGISTRY_QUERY);
            case COVID_VACCINE_RECONCILIATION:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.COVID_VACCINE_RECONCILIATION);
            case COVID_STATUS_ALWAYS_ON:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.COVID_STATUS_ALWAYS_ON);
            case COVID_TEST_RESULTS:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.COVID_TEST_RESULTS);
            case COVID_CREDENTIALS_HOW_TO_VIDEO:
                return AppSession.is2021FeatureAvailable(AuthenticateResponse.Available2021Features.COVID_CREDENTIALS_HOW_TO_VIDEO);
            // Features not listed above are reported as unavailable.
            default:
                return false;
        }
    }

    /**
     * Checks to see if username password login is not disabled for the organization.
     *
     * @return If its available
     */
    @Override
    public boolean isUsernamePasswordLoginAllowed() {
        // Plain inverse of isUsernamePasswordLoginDisabled, so the same setting values apply.
        return !isUsernamePasswordLoginDisabled();
    }

    /**
     * Provides access to the webserver's list of locations.
     *
     * @return A list of locations
     */
    public String[] getLocations() {
        // Null when the locations text was blank, so callers must allow null.
        return locations;
    }

    /**
     * Provides access to the webserver's locations as a comma separated text.
     *
     * @return The locations text
     */
    private String getLocationsText() {
        return locationsText;
    }

    /**
     * Returns the color of the login background
     *
     * @return the background color
     */
    public int getLoginBgColor() {
        // 0 marks not yet computed. A present LOGINBGCOLOR goes through
        // AccountIdHasher.parseColor, while a missing one caches -1, the int value of opaque
        // white. Both factory methods preset this field, so for their entries the setting is not
        // parsed here.
        if (loginBackgroundColor == 0)
        {
            if (getSettings().containsKey(BACKGROUND_COLOR_KEY))
                loginBackgroundColor = AccountIdHasher.parseColor(getSettings().get(BACKGROUND_COLOR_KEY));
            else
                loginBackgroundColor = -1;
        }
        return loginBackgroundColor;
    }

    /**
     * Returns the login image url
     *
     * @return The login image url
     */
    public String getLoginImageUrl() {
        if (loginImageUrl == null) {
            // Falls back to the image handle when LOGINIMAGEURL is absent, then resolves and
            // caches the choice. A null result stays null and is computed again on the next call.
            loginImageUrl = getSettings().containsKey("LOGINIMAGEURL")
                    ? getSettings().get("LOGINIMAGEURL")
                    : getImageHandle();
            loginImageUrl = resolveUrl(loginImageUrl);
        }
        return loginImageUrl;
    }

    /**
     * Provides access to the webserver's descriptive long name of the organization.
     *
     * @return Organization name
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Returns the password recovery url
     *
     * @return the password recovery url
     */
    public String getPasswordRecoveryUrl() {
        // A missing setting caches an empty string, and a "./" value is anchored to the phonebook
        // server by resolveUrl.
        if (passwordRecoveryUrl == null) {
            passwordRecoveryUrl = settings.containsKey(PASSWORD_RECOVER_URL_KEY)
                    ? settings.get(PASSWORD_RECOVER_URL_KEY)
                    : "";
            passwordRecoveryUrl = resolveUrl(passwordRecoveryUrl);
        }
        return passwordRecoveryUrl;
    }

    @Override
    public void saveUsername(String login) {
        // Stores the login only when remember-username is on; otherwise the call does nothing and
        // any earlier saved name stays as it is.
        if (getRememberUsernameSetting()) {
            PreferenceStore.putString(getSavedUsernameKey(), login);
        }
    }

    @Override
    public void setRememberUsernameSetting(boolean enabled) {
        PreferenceStore.putBoolean(getRememberUserKey(), enabled);
    }

    /**
     * Check if this feature is for self-submitted apps and is suppressed
     * @return true if we should suppress homepage onboarding
     */
    @Override
    public boolean shouldSuppressHomepageOnboarding(Context context) {
        // Only self-submitted apps read the branding flag; every other app gets false.
        if (MyChartManager.isSelfSubmittedApp()){
            return context.getResources().getBoolean(R.bool.Branding_Suppress_Homepage_Onboarding);
        } else {
            return false;
        }
    }

    @Override
    public boolean shouldTurnOffToDoTheme(Context context) {
        if (MyChartManager.isBrandedApp()){
            // Looks the boolean up by name at runtime, so builds without this resource still work:
            // getIdentifier returns 0 when it is missing, which yields false. Non-branded apps
            // always get false.
            int resValue = context.getResources().getIdentifier("Branding_Turn_Off_Todo_Theme", "bool", context.getPackageName());
            if (resValue != 0) {
                return context.getResources().getBoolean(resValue);
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the signup url
     *
     * @return the signup url
     */
    public String getSignupUrl() {
        if (signupUrl == null) {
            // A missing setting caches an empty string; a "./" value is resolved against the
            // phonebook server.
            signupUrl = settings.containsKey(SIGNUP_URL_KEY) ? settings.get(SIGNUP_URL_KEY) : "";
            signupUrl = resolveUrl(signupUrl);
        }
        return signupUrl;
    }

    /**
     * Returns the color of the theme
     *
     * @return the theme color
     */
    public int getThemeColor() {
        // Same scheme as getLoginBgColor but for THEMECOLOR: 0 means not computed yet, and -1 is
        // cached when the setting is missing.
        if (themeColor == 0)
        {
            if (getSettings().containsKey(SIGNUP_BACKGROUND_COLOR_KEY))
                themeColor = AccountIdHasher.parseColor(getSettings().get(SIGNUP_BACKGROUND_COLOR_KEY));
            else
                themeColor = -1;
        }
        return themeColor;
    }

    /**
     * Returns the url used for retrieving usernames
     *
     * @return the username recovery url
     */
    public String getUsernameRecoveryUrl() {
        if (usernameRecoveryUrl == null) {
            // A missing setting caches an empty string; a "./" value is resolved against the
            // phonebook server.
            usernameRecoveryUrl = settings.containsKey(USERNAME_RECOVER_URL_KEY)
                    ? settings.get(USERNAME_RECOVER_URL_KEY)
                    : "";
            usernameRecoveryUrl = resolveUrl(usernameRecoveryUrl);
        }
        return usernameRecoveryUrl;
    }

    public boolean isTurnOffAppReviewCard() {
        return turnOffAppReviewCard;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: the Parcel constructor reads the same fields in the same
        // order, so a change here must be mirrored there.
        dest.writeString(orgId);
        dest.writeString(organizationName);
        dest.writeString(websiteName);
        dest.writeString(myChartBrandName);
        dest.writeString(serverUrl);
        dest.writeString(imageHandle);
        dest.writeString(usernameLabel);

        dest.writeString(passwordLabel);
        // Locations are sent as the original comma text and split again on read, rather than as
        // the array.
        dest.writeString(getLocationsText());

        // The whole options map is written; values cached from it are not written and are derived
        // again after reading.
        dest.writeSerializable(settings);

        dest.writeStringList(organizationAllowedHosts);

        // Two flags packed into a fixed-length array. The reader allocates exactly two slots, so
        // adding a flag means changing both sides.
        dest.writeBooleanArray(new boolean[] {useNewHomepage, turnOffAppReviewCard});
        dest.writeString(loginConfigFileUrl);
        dest.writeString(websiteBrandingUrl);
        // The branding configuration also travels as a Serializable.
        dest.writeSerializable(brandingConfiguration);
    }

    public boolean isSecondaryLoginDisabled() {
        // A missing setting is cached as "false"; only "1" or any casing of "true" disables
        // secondary login.
        if (secondaryLoginDisabled == null) {
            secondaryLoginDisabled = settings.containsKey(DISABLE_SECONDARY_LOGIN) ? settings.get(DISABLE_SECONDARY_LOGIN) : "false";
        }
        return (secondaryLoginDisabled.equals("1") || secondaryLoginDisabled.equalsIgnoreCase("true"));
    }

    public boolean isHomePageEnabled() {
        // Only self-submitted apps can enable it. They need both the HOME_PAGE feature and the
        // branding flag, so the workflow alternative inside isFeatureAvailable is not enough here.
        if (!MyChartManager.isSelfSubmittedApp()){
            return false;
        }
        return (isFeatureAvailable(SupportedFeature.HOME_PAGE) && useNewHomepage);
    }

    public boolean isUsernamePasswordLoginDisabled() {
        // Disabled by "1" or, ignoring case, "true", "android" or "both". Any other value,
        // including a missing setting cached as "false", leaves this login allowed.
        if (usernamePasswordLoginDisabled == null) {
            usernamePasswordLoginDisabled = settings.containsKey(DISABLE_USERNAME_PASSWORD_LOGIN) ? settings.get(DISABLE_USERNAME_PASSWORD_LOGIN) : "false";
        }

        return ((usernamePasswordLoginDisabled != null && usernamePasswordLoginDisabled.equals("1")) ||
                        usernamePasswordLoginDisabled.equalsIgnoreCase("true") ||
                        usernamePasswordLoginDisabled.equalsIgnoreCase("android") ||
                        usernamePasswordLoginDisabled.equalsIgnoreCase("both"));
    }

    /**
     * Populates the Custom server server, this is used in non branded application
     * @param context
     * @return The constructed to webserver connected to the url and labels provided to the method.
     */
    public static WebServer createCustomServer(Context context, String customServerName, String usernameLabel, String passwordLabel) {
        // Returns null for branded apps, so callers must handle null.
        Resources resources = context.getResources();
        // Don't bother creating custom customerdata if we are a branded app.
        if (MyChartManager.isBrandedApp())
            return null;

        WebServer customServer = new WebServer();
        // Fixed org ID, so every custom server entry shares the same per-org preference keys for
        // the saved username and the remember setting.
        customServer.setOrgId("CUSTOMSERVERORGID");
        Bitmap bannerBitmap = ((BitmapDrawable) ColorUtil2.getDrawable(context, R.drawable.branding_login_banner)).getBitmap();
        customServer.setBrandBanner(bannerBitmap);
        customServer.setLoginBanner(bannerBitmap);
        // Empty handle, so the entry refers to no remote logo image.
        customServer.setImageHandle("");

        customServer.setOrganizationName(customServerName);
        customServer.setMyChartBrandName(customServerName);
        customServer.setUsernameLabel(usernameLabel);
        customServer.setPasswordLabel(passwordLabel);

        // Server URL and locations both come from the custom server preference; locations holds
        // the formatted URL so that searches can match it.
        customServer.setServerUrl(PreferenceStore.getString(MyChartManager.sPrefKeyCustomServer));
        customServer.setCountry("US");
        customServer.setLocations(customServer.getUrl());

        HashMap<String, String> settings = new HashMap<>();
        // Color.parseColor of a six-digit hex gives full alpha, so toHexString yields eight digits
        // starting with "ff". The field is preset, so getLoginBgColor returns it without parsing
        // the setting.
        int backgroundColor = Color.parseColor("#F5EDEF");
        customServer.loginBackgroundColor = backgroundColor;
        String colorHexString = Integer.toHexString(backgroundColor);
        settings.put(BACKGROUND_COLOR_KEY, colorHexString);
        // Replaces the default map, so this entry has no other options.
        customServer.setSettings(settings);

        return customServer;
    }

    /**
     * Returns the branding URL, the same as {@link #getBrandingUrl(Context)}.
     *
     * @param context Current Context
     * @return The branding URL
     */
    public static String getBrandingUrlForContext(Context context) {
        // Alias kept alongside getBrandingUrl; both apply the same precedence.
        return getBrandingUrl(context);
    }

    /**
     * Sets the login config file url to be used for retrieving login related settings
     * @param loginConfigFileUrl
     */
    private void setLoginConfigFileUrl(String loginConfigFileUrl) {
        this.loginConfigFileUrl = loginConfigFileUrl;
    }

    private void setUsernameLabel(String usernameLabel) {
        this.usernameLabel = usernameLabel;
    }

    private void setServerUrl(String serverUrl) {
        // Resolved on the way in, so a "./" URL from a phonebook becomes absolute before it is
        // stored.
        this.serverUrl = resolveUrl(serverUrl);
    }

    /**
     * Sets the website branding url
     * @param websiteBrandingUrl
     */
    private void setWebsiteBrandingUrl(String websiteBrandingUrl) {
        this.websiteBrandingUrl = websiteBrandingUrl;
    }

    private String getRememberUserKey() {
        // Key shared with the static rememberLogin and with deleteRememberUserSetting.
        return "Preference_SaveUsername" + getOrgId();
    }

    private String getSavedUsernameKey() {
        // Key read by getSavedUsername, written by saveUsername and removed by
        // deleteSavedUsername.
        return "Preference_UserName" + getOrgId();
    }

    @Override
    public String getCustomString (Context context, OrganizationCustomString name, Map<String, String> options) {
        // Like the two-argument overload, but the options map is passed to CustomStrings for
        // formatting.
        CustomStrings.StringType strName = CustomStrings.StringType.getStringType(name);
        return CustomStrings.getFormattedString(context, strName, options);
    }

    /**
     * Provides access to the webserver's image handle, an identifier for the organization's logo.
     *
     * @return Organization image handle
     */
    public String getImageHandle() {
        return imageHandle;
    }

    Bitmap getLoginBanner() {
        return loginBanner;
    }

    /**
     * @return The current branding configuration object
     */
    public MyChartBrandingConfiguration getBrandingConfiguration() {
        return brandingConfiguration;
    }

    /**
     * Derived from the stored preference on every call, so it follows changes to the preference at
     * once. For example, a URL whose last path segment is "orgs.XML" lowercases to end in ".xml"
     * and is PHONEBOOK, one ending in "app" is WEBSERVER, and a blank preference is NONE.
     */
    public static CustomServerType getCustomServerType() {
        CustomServerType returnValue = CustomServerType.CUSTOM_SERVER_NONE;
        String urlStr = PreferenceStore.getString(MyChartManager.sPrefKeyCustomServer);
        if (!StringUtils.isNullOrWhiteSpace(urlStr)) {
            String lastPathSegment = Uri.parse(urlStr).getLastPathSegment();
            if (!StringUtils.isNullOrWhiteSpace(lastPathSegment) && lastPathSegment.toLowerCase(Locale.US).endsWith(".xml")) {
                returnValue = CustomServerType.CUSTOM_SERVER_PHONEBOOK;
            } else {
                returnValue = CustomServerType.CUSTOM_SERVER_WEBSERVER;
            }
        }
        return returnValue;
    }

    /**
     * Overrides the branding base URL, unless overriding is not allowed in this build.
     */
    public static void setBrandingUrlOverride(String url) {
        // Ignored in release builds. The field is static, so one override affects getBrandingUrl
        // for every entry.
        if (BinaryUtil.isReleaseBuild()) {
            return;
        }
        brandingUrlOverride = url;
    }

    private void setImageHandle(String imageHandle) {
        // Resolved on the way in, like the server URL.
        this.imageHandle = resolveUrl(imageHandle);
    }

    private void setCountry(String country) {
        this.country = country;
    }

    /**
     * Keeps the original text for searching and parcelling and splits it on commas, trimming each
     * piece, so "North, South " gives [North, South]. Blank input stores an empty text and a null
     * array.
     */
    private void setLocations(String locationsText) {
        if (!StringUtils.isNullOrWhiteSpace(locationsText)) {
            this.locationsText = locationsText;
            this.locations = locationsText.split(",");
            for (int i=0, length = this.locations.length; i < length; i++) {
                this.locations[i] = this.locations[i].trim();
            }
        } else {
            this.locationsText = "";
            this.locations = null;
        }
    }

    private void setUseNewHomepageFromString(String useNewHomepageStr) {
        // Blank input leaves the current value unchanged; otherwise Boolean.parseBoolean accepts
        // only "true" in any casing, so "1" becomes false.
        if (StringUtils.isNullOrWhiteSpace(useNewHomepageStr)) {
            return;
        }

        setUseNewHomepage(Boolean.parseBoolean(useNewHomepageStr));
    }

    private void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getBrandLogoUrl() {
        // The BRANDLOGOURL setting is read once, but the session check below runs on every call.
        if (brandLogoUrl == null) {
            brandLogoUrl = settings.containsKey("BRANDLOGOURL") ? settings.get("BRANDLOGOURL") : "";
        }
        // When both the configuration's base image URL and the session's logo path are non-blank,
        // their concatenation replaces the cached value: base "B" plus path "P" gives "BP".
        // AppSession.getCurrent() is dereferenced here once the base URL is non-blank.
        if (!StringUtils.isNullOrWhiteSpace(getBrandingConfiguration().getBaseImageUrl()) &&
                !StringUtils.isNullOrWhiteSpace(AppSession.getCurrent().getBrandLogoPath())) {
            brandLogoUrl = getBrandingConfiguration().getBaseImageUrl() + AppSession.getCurrent().getBrandLogoPath();
        }

        return brandLogoUrl;
    }

    public Bitmap getBrandBanner() {
        return brandBanner;
    }

    public String getBrandBackgroundUrl() {
        // Taken from the branding configuration each time, so it changes when
        // setBrandingConfiguration installs a new one.
        return getBrandingConfiguration().getBackgroundImageUrl();
    }

    public void setBrandBanner(Bitmap image) {
        this.brandBanner = image;
    }

    /**
     * Results of matchSearchTerm. NO_MATCH is the only value that makes getSearchRank go on to the
     * next field.
     */
    enum CustomerSearchRank {
        NO_MATCH,
        EXACT_MATCH,
        FULL_WORD_MATCH,
        PARTIAL_WORD_MATCH
    }

    public String getCountry() {
        // A null or blank country reads as "US", which also covers entries read from a Parcel,
        // because country is not written there.
        if (StringUtils.isNullOrWhiteSpace(country)) {
            return "US";
        }
        return country;
    }

    void setLoginBanner(Bitmap image) {
        loginBanner = image;
    }

    /**
     * Leaves null and most values unchanged. Only a value starting with "./" under a phonebook
     * custom server is rewritten.
     */
    private String resolveUrl(String relativeUrl) {
        String convertedUrl = relativeUrl;
        if (relativeUrl != null)
        {
            if (relativeUrl.startsWith("./") && getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK)
            {
                Uri mainParsed = Uri.parse(PreferenceStore.getString(MyChartManager.sPrefKeyCustomServer));
                Uri localParsed = Uri.parse(relativeUrl);
                // The relative URI keeps its own path, query and fragment; only the scheme and
                // authority are copied from the custom server URL.
                Uri.Builder builder = localParsed.buildUpon();
                builder.scheme(mainParsed.getScheme());
                builder.authority(mainParsed.getAuthority());
                localParsed = builder.build();
                convertedUrl = localParsed.toString();
            }
        }
        return convertedUrl;
    }

    public void setTurnOffAppReviewCardFromString(String turnOffAppReviewCard) {
        // Blank input leaves the flag unchanged; otherwise only a case-insensitive "true" turns it
        // on.
        if (StringUtils.isNullOrWhiteSpace(turnOffAppReviewCard)) {
            return;
        }

        setTurnOffAppReviewCard(Boolean.parseBoolean(turnOffAppReviewCard));
    }

    private void setPasswordLabel(String passwordLabel) {
        this.passwordLabel = passwordLabel;
    }

    private void setUseNewHomepage(boolean useNewHomepage) {
        this.useNewHomepage = useNewHomepage;
    }

    /**
     * Checks fields in a fixed order, namely organization name, brand name, locations text and
     * then each mnemonic, and returns the rank of the first field that matches at all. A partial
     * hit on the name therefore wins over an exact hit in the locations.
     */
    CustomerSearchRank getSearchRank(String searchTerm) {
        CustomerSearchRank mostRelevantMatch = matchSearchTerm(searchTerm, getOrganizationName());
        if (mostRelevantMatch != CustomerSearchRank.NO_MATCH) {
            return mostRelevantMatch;
        }

        mostRelevantMatch = matchSearchTerm(searchTerm, getMyChartBrandName());
        if (mostRelevantMatch != CustomerSearchRank.NO_MATCH) {
            return mostRelevantMatch;
        }

        mostRelevantMatch = matchSearchTerm(searchTerm, this.getLocationsText());
        if (mostRelevantMatch != CustomerSearchRank.NO_MATCH) {
            return mostRelevantMatch;
        }

        // Check mnemonics last.
        for (String mnemonic : getMnemonics()) {
            mostRelevantMatch = matchSearchTerm(searchTerm, mnemonic);
            if (mostRelevantMatch != CustomerSearchRank.NO_MATCH) {
                return mostRelevantMatch;
            }
        }

        return mostRelevantMatch;
    }

    private void setLoadHomepageMenus(boolean loadHomepageMenus) {
        this.loadHomepageMenus = loadHomepageMenus;
    }

    /**
     *  data persistence
     *
     *  NOTE: If any changes to the member variables of this class are
     *        made, then ensure that all values are still migrated
     *        properly via the matching methods in WebServer.
     *
     *  NOTE: Please ensure that whenever you add, remove, or change a type here...
     *            you should write/read the same type as well!
     */
    public WebServer(Parcel source) {
        // Must read in exactly the order writeToParcel writes.
        orgId = source.readString();
        organizationName = source.readString();
        websiteName = source.readString();
        myChartBrandName = source.readString();
        // Read as written; the value was already resolved before it was parcelled.
        serverUrl = source.readString();
        imageHandle = source.readString();
        usernameLabel = source.readString();

        passwordLabel = source.readString();

        // Goes through setLocations so the array is rebuilt from the text.
        setLocations(source.readString());

        // Unchecked cast; the writer stores the HashMap<String, String> settings map.
        settings = (HashMap<String, String>) source.readSerializable();

        // Reads into the list created by the field initializer.
        source.readStringList(organizationAllowedHosts);

        // Exactly two slots, matching the array written in writeToParcel: the new-homepage flag
        // first, then the app review card flag.
        boolean[] homePageAnd2019UI = new boolean[2];
        source.readBooleanArray(homePageAnd2019UI);
        useNewHomepage = homePageAnd2019UI[0];
        turnOffAppReviewCard = homePageAnd2019UI[1];
        loginConfigFileUrl = source.readString();
        websiteBrandingUrl = source.readString();

        // Read back as the Serializable written last.
        brandingConfiguration = (MyChartBrandingConfiguration)source.readSerializable();
    }

    /**
     * Use this to generate a URL to the Branding-specified MyChart server.
     */
    public static WebServer createBrandedServer(final Context context) {
        // Returns null for apps that are not branded, so callers must handle null.
        Resources resources = context.getResources();
        // Only create a branded server if this is a working branded app
        if (!MyChartManager.isBrandedApp())
            return null;

        WebServer brandedServer = new WebServer();
        String brandedOrgId = context.getString(R.string.Branding_OrganizationID).trim();
        // An empty org ID resource is replaced by "self-submitted", so the per-org preference keys
        // are never built from an empty ID.
        brandedServer.setOrgId(brandedOrgId.isEmpty() ? "self-submitted" : brandedOrgId);
        brandedServer.setOrganizationName(context.getString(R.string.Branding_OrganizationName).trim());
        brandedServer.setMyChartBrandName(context.getString(R.string.Branding_MyChartBrandName).trim());
        Bitmap bannerBitmap = ((BitmapDrawable) ColorUtil2.getDrawable(context, R.drawable.branding_login_banner)).getBitmap();
        brandedServer.setBrandBanner(bannerBitmap);
        brandedServer.setLoginBanner(bannerBitmap);
        brandedServer.setImageHandle("");

        brandedServer.setUsernameLabel(context.getString(R.string.Branding_Login_UsernameHint).trim());
        brandedServer.setPasswordLabel(context.getString(R.string.Branding_Login_PasswordHint).trim());

        // Goes through getBrandingUrl, so an override or a web-server custom preference takes
        // precedence over the branding resource.
        brandedServer.setServerUrl(WebServer.getBrandingUrl(context));

        // Get the website name and if available, set it
        String websiteName = context.getString(R.string.Branding_WebsiteName).trim();
        if (!StringHelper.isNullOrEmpty((CharSequence)websiteName)) {
            brandedServer.setWebsiteName(websiteName);
        }

        HashMap<String, String > settings = new HashMap<>();

        // Put the branding settings into the server's settings
        String brandedCustomLoginUrl = context.getString(R.string.Branding_Login_URL).trim();
        // Stored both in the settings and straight into the field without resolveUrl, so
        // getAuthenticatedLoginUrl uses this trimmed value without re-reading the map.
        settings.put(CUSTOM_LOGIN_URL_KEY, brandedCustomLoginUrl);
        brandedServer.customLoginUrl = brandedCustomLoginUrl;

        String[] brandedAllowedHosts = resources.getStringArray(R.array.Branding_Login_AllowedHosts);

        ArrayList<String> allowedHostsList = new ArrayList<String>(brandedAllowedHosts.length);
        Collections.addAll(allowedHostsList, brandedAllowedHosts);
        // Assigned directly so getAllowedHosts skips parsing. The joined copy in the settings is
        // what a Parcel carries, since this list is not written, so [a.org, b.org] is stored as
        // "a.org,b.org".
        brandedServer.allowedHosts = allowedHostsList;
        if (allowedHostsList.size() > 0) {
            StringBuilder allowedHostsBuilder = new StringBuilder(allowedHostsList.get(0));
            for (int i = 1; i < allowedHostsList.size(); i++) {
                allowedHostsBuilder.append(",").append(allowedHostsList.get(i));
            }
            settings.put(ALLOWED_HOSTS_KEY, allowedHostsBuilder.toString());
        }

        String brandedVisibleLanguages = context.getString(R.string.Branding_AllowedLanguages).trim();
        if (brandedVisibleLanguages.length() > 0) {
            settings.put(ALLOWED_LANGUAGES_KEY, brandedVisibleLanguages);
        } else {
            // With no configured languages the entry allows "en" alone.
            settings.put(ALLOWED_LANGUAGES_KEY, "en");
        }

        String brandedDefaultLanguage = context.getString(R.string.Branding_DefaultLanguage).trim();
        if (brandedDefaultLanguage.length() > 0) {
            settings.put(DEFAULT_LANGUAGE_KEY, brandedDefaultLanguage);
        }

        String brandedFormatterLocale = context.getString(R.string.Branding_FormatterLocale).trim();
        if (brandedFormatterLocale.length() > 0) {
            settings.put("FORMATTERLOCALE", brandedFormatterLocale);
        }

        // The login switches are only written when true; when absent, the getters cache "false".
        if (context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login)) {
            settings.put(DISABLE_SECONDARY_LOGIN, "true");
        }

        if (context.getResources().getBoolean(R.bool.Branding_Disable_Username_Password_Login)) {
            settings.put(DISABLE_USERNAME_PASSWORD_LOGIN, "true");
        }

        String brandedSignupUrl = context.getString(R.string.Branding_Signup_URL).trim();
        if (brandedSignupUrl.length() > 0) {
            settings.put(SIGNUP_URL_KEY, brandedSignupUrl);
        }

        String brandedPasswordRecoveryUrl = context.getString(R.string.Branding_Recover_Password_URL).trim();
        if (brandedPasswordRecoveryUrl.length() > 0) {
            settings.put(PASSWORD_RECOVER_URL_KEY, brandedPasswordRecoveryUrl);
        }

        String brandedUsernameRecoveryUrl = context.getString(R.string.Branding_Recover_Username_URL).trim();
        if (brandedUsernameRecoveryUrl.length() > 0) {
            settings.put(USERNAME_RECOVER_URL_KEY, brandedUsernameRecoveryUrl);
        }

        // Checking if the login Background Color exists, if not then we'll use white instead.
        int backgroundColor;
        try {
            int colorIdentifier = R.color.Branding_LoginBackground;
            backgroundColor = resources.getColor(colorIdentifier);
            // ORing with 0xFF000000 forces full alpha, so a resource color 0x00336699 becomes
            // 0xFF336699. A missing resource falls back to -1, which is opaque white.
            backgroundColor = backgroundColor | 0xFF000000;
        } catch (Resources.NotFoundException exption) {
            backgroundColor = -1;
        }

        // Preset so getLoginBgColor returns it directly; the settings copy is the eight-digit hex
        // string, for example "ffffffff" for -1.
        brandedServer.loginBackgroundColor = backgroundColor;
        String colorHexString = Integer.toHexString(backgroundColor);
        settings.put(BACKGROUND_COLOR_KEY, colorHexString);

        // Checking if the signup Background Color exists, if not then we'll use white instead.
        int signupBgColor;
        try {
            int colorIdentifier = R.color.Branding_ThemeColor;
            signupBgColor = resources.getColor(colorIdentifier);
            signupBgColor = signupBgColor | 0xFF000000;
        } catch (Resources.NotFoundException exption) {
            signupBgColor = -1;
        }

        // Same handling as the login background, preset so getThemeColor needs no parse.
        brandedServer.themeColor = signupBgColor;
        String signupColorHexString = Integer.toHexString(brandedServer.themeColor);
        settings.put(SIGNUP_BACKGROUND_COLOR_KEY, signupColorHexString);

        // The settings are installed before LocaleUtil.loadFromServer, so the entry it receives
        // already carries the language keys set above.
        brandedServer.setSettings(settings);
        LocaleUtil.loadFromServer(brandedServer, resources);

        // The homepage switches come straight from boolean resources rather than from the settings
        // map.
        brandedServer.setUseNewHomepage(context.getResources().getBoolean(R.bool.Branding_Use_New_Homepage));
        brandedServer.setLoadHomepageMenus(context.getResources().getBoolean(R.bool.Branding_Load_Homepage_Menus));

        brandedServer.setTurnOffAppReviewCard(context.getResources().getBoolean(R.bool.Branding_Turn_Off_Mobile_App_Review_Card));

        String loginConfigUrl = context.getResources().getString(R.string.Branding_Login_Config_File_Url);
        // Left null when the resource is blank; the website branding URL below follows the same
        // rule.
        if (!StringUtils.isNullOrWhiteSpace(loginConfigUrl)) {
            brandedServer.setLoginConfigFileUrl(loginConfigUrl);
        }

        String websiteBrandingUrl = context.getResources().getString(R.string.Branding_Login_Website_Branding_Url);
        if (!StringUtils.isNullOrWhiteSpace(websiteBrandingUrl)) {
            brandedServer.setWebsiteBrandingUrl(websiteBrandingUrl);
        }
        return brandedServer;
    }

    /**
     * Sets the website name
     *
     * @param websiteName
     */
    private void setWebsiteName (String websiteName) {
        this.websiteName = websiteName;
    }

    /**
    * Sets the MyChart brand name.
    *
    * @param myChartBrandName
    */
    private void setMyChartBrandName(String myChartBrandName) {
       this.myChartBrandName = myChartBrandName;
    }

    /**
     * Sets the organization's ID for this WebServer.
     *
     * @param orgId
     */
    private void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Reads the web server's fields from the XML parser until the closing tag is reached.
     *
     * @param parser from which we retrieve the data to update the web server object
     * @param closeTag The tag that closes the current webserver element in the xml string
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parse(XmlPullParser parser, String closeTag) throws XmlPullParserException, IOException {
        // Advances one event at a time until XmlParserUtil.isInTag reports the closing tag. Only
        // start tags are inspected, and unknown tags are skipped.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, closeTag)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlParserUtil.getTagName(parser);
                // Checked outside the else-if chain. An OrgID tag matches none of the later names,
                // so the chain after it does nothing for that tag.
                if (name.equalsIgnoreCase("OrgID")) {
                    setOrgId(parser.nextText());
                }
                if (name.equalsIgnoreCase("country")) {
                    setCountry(parser.nextText());
                } else if (name.equalsIgnoreCase("name")) {
                    setOrganizationName(parser.nextText());
                } else if (name.equalsIgnoreCase("MyChartBrandName")) {
                    setMyChartBrandName(parser.nextText());
                } else if (name.equalsIgnoreCase("locations")) {
                    setLocations(parser.nextText());
                } else if (name.equalsIgnoreCase("url")) {
                    // Goes through setServerUrl, so a "./" URL in the phonebook is anchored to the
                    // phonebook server.
                    setServerUrl(parser.nextText());
                } else if (name.equalsIgnoreCase("imageHandle")) {
                    setImageHandle(parser.nextText());
                } else if (name.equalsIgnoreCase("loginIDlabel")) {
                    setUsernameLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("loginPWlabel")) {
                    setPasswordLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("ArrayOfOptions")) {
                    //this also fills settings
                    XmlParserUtil.readKeyValueArray("ArrayOfOptions", "key", "value", parser, settings);
                    // The two flags are copied out as soon as the options are read, because their
                    // getters and the Parcel use the fields rather than the map.
                    if (settings.containsKey(USE_HOMEPAGE_NEW)) {
                        setUseNewHomepageFromString(settings.get(USE_HOMEPAGE_NEW));
                    }
                    if (settings.containsKey(TURN_OFF_APP_REVIEW_CARD)) {
                        setTurnOffAppReviewCardFromString(settings.get(TURN_OFF_APP_REVIEW_CARD));
                    }
                } else if (name.equalsIgnoreCase("WebsiteName")) {
                    setWebsiteName(parser.nextText());
                } else if (name.equalsIgnoreCase("loginConfigUrl")) {
                    setLoginConfigFileUrl(parser.nextText());
                } else if (name.equalsIgnoreCase("websiteBrandingUrl")) {
                    setWebsiteBrandingUrl(parser.nextText());
                }
            }
            // Moves to the next event at the end of each pass, so nextText calls above have
            // already consumed their element's text.
            event = parser.next();
        }
    }

    /**
     * Cached after the first call, so later lightTheme values are ignored. Branded apps use their
     * own action bar logo; otherwise a light theme selects the dark logo and a dark theme the
     * light one.
     */
    public Bitmap getLoginLogo(Context context, boolean lightTheme) {
        if (actionBarLogo == null) {
            if (MyChartManager.isBrandedApp()) {
                actionBarLogo = ((BitmapDrawable) context.getDrawable(R.drawable.branding_actionbar_logo)).getBitmap();
            } else {
                int drawableId = lightTheme ?R.drawable.wp_actionbar_logo_dark : R.drawable.wp_actionbar_logo_light;
                actionBarLogo = ((BitmapDrawable) context.getDrawable(drawableId)).getBitmap();
            }
        }
        return actionBarLogo;
    }

    /**
     * Encodes whether passcode and biometric unlock are enabled as 0 or 1. Existing
     * "passcode=<digit>" and "touchid=<digit>" pairs, in any letter case, are rewritten in
     * lowercase with the current values, and missing ones are appended with "?" or "&" depending
     * on whether a query already exists. For example, "login?x=1" with passcode on and biometrics
     * off becomes "login?x=1&passcode=1&touchid=0".
     */
    private String appendAuthParams(Context context, String previousUrl) {
        String replacedUrl;
        int passcodeInt = 0, touchIdInt = 0;
        if (LocationSettingsChecker.hasPasscodeEnabled(this)) {
            passcodeInt = 1;
        }
        if (LocationSettingsChecker.hasBiometricEnabled(context, this)) {
            touchIdInt = 1;
        }
        replacedUrl = previousUrl.replaceAll("(?i)passcode=\\d", "passcode=" + passcodeInt);
        replacedUrl = replacedUrl.replaceAll("(?i)touchid=\\d", "touchid=" + touchIdInt);
        if (!replacedUrl.contains("passcode=")) {
            replacedUrl += (replacedUrl.contains("?") ? "&" : "?") + "passcode=" + passcodeInt;
        }
        if (!replacedUrl.contains("touchid=")) {
            replacedUrl += (!replacedUrl.contains("?") ? "?" : "&") + "touchid=" + touchIdInt;
        }
        return replacedUrl;
    }

    public HashMap<String, String> getSettings() {
        // Returns the live map, so changes to it affect lazy getters that have not cached their
        // value yet.
        return settings;
    }

    public void setSettings(HashMap<String, String> settings) {
        // Values already cached from the previous map are kept; only getters that have not run yet
        // see the new one.
        this.settings = settings;
    }

    /**
     * Compares case-insensitively. A multi-word term contained whole gives EXACT_MATCH; otherwise
     * each word is tried in turn.
     */
    private static CustomerSearchRank matchSearchTerm(String searchTerm, String valueContainingTerm) {
        // Don't rank if there's nothing to match
        if (StringHelper.isNullOrEmpty((CharSequence)searchTerm) || StringHelper.isNullOrEmpty((CharSequence)valueContainingTerm)) {
            return CustomerSearchRank.NO_MATCH;
        }

        String[] searchTerms = searchTerm.split(" ");

        // Only multi-word terms can rank EXACT_MATCH; a single word goes straight to the word
        // checks.
        if (searchTerms.length != 1) {
            if (valueContainingTerm.toUpperCase(Locale.US).contains(searchTerm.toUpperCase(Locale.US))) {
                return CustomerSearchRank.EXACT_MATCH;
            }
        }

        // Returns on the first word that hits in either way. For "hosp general" against "General
        // Hospital", the first word already gives PARTIAL_WORD_MATCH before GENERAL is tried.
        for (String indivudualSearchTerm : searchTerm.toUpperCase(Locale.US).split(" ")) {
            // Pattern.quote keeps punctuation in the word literal, and \b anchors both ends, so
            // "GENERAL" matches "General Hospital" as a full word while "HOSP" does not.
            Pattern pattern = Pattern.compile("(?i)\\b" + Pattern.quote(indivudualSearchTerm) + "\\b");

            // If the term starts at the beginning of a word
            if (pattern.matcher(valueContainingTerm).find()) {
                return CustomerSearchRank.FULL_WORD_MATCH;
            }

            // If the term doesn't start at a full word boundary
            if (valueContainingTerm.toUpperCase(Locale.US).contains(indivudualSearchTerm)) {
                return CustomerSearchRank.PARTIAL_WORD_MATCH;
            }
        }

        return CustomerSearchRank.NO_MATCH;
    }

    public void setOrganizationAllowedHosts(ArrayList<String> organizationAllowedHosts) {
        // Replaces the list that writeToParcel sends; a null list here is written as null.
        this.organizationAllowedHosts = organizationAllowedHosts;
    }

    public void setTurnOffAppReviewCard(boolean turnOffAppReviewCard){
        this.turnOffAppReviewCard = turnOffAppReviewCard;
    }

    /**
     * Adopts the given configuration and pushes this entry's theme color into it, which triggers
     * the lazy parse in getThemeColor. A null configuration throws NullPointerException.
     */
    public void setBrandingConfiguration(MyChartBrandingConfiguration configuration) {

        brandingConfiguration = configuration;
        brandingConfiguration.setThemeColor(getThemeColor());

    }

    @Override
    public IPETheme getTheme() {
        // The entry serves as its own theme, since it implements IPETheme.
        return this;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcel factory: createFromParcel delegates to the Parcel constructor, and newArray allocates
     * an empty array of the requested size.
     */
    public static final Parcelable.Creator<WebServer> CREATOR
            = new Parcelable.Creator<WebServer>() {
        @Override
        public WebServer createFromParcel(Parcel in) {
            return new WebServer(in);
        }

        @Override
        public WebServer[] newArray(int size) {
            return new WebServer[size];
        }
    };
}
