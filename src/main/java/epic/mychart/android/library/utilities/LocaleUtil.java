package epic.mychart.android.library.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * A class for locale-related functions.
 */
@SuppressWarnings("WeakerAccess")
public final class LocaleUtil
{
	/**
	 * A BroadcastReceiver that will be used to initialize the application's locale when change occurs.
	 */
	public static class LocaleSwitchReceiver extends BroadcastReceiver
	{
		/**
		 * Reinitializes from the context's current resource locale; the culture flag is always
		 * false here, so an unsaved non-branded formatter locale falls back to "en-US".
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LocaleUtil.initialize(context);
		}
	}

	/**
	 * All locale fields are static and shared process-wide; clearCachedLocales nulls the derived
	 * ones so the getters rebuild them on next use.
	 */
	private static Locale appLocale; // Locale used for displaying the UI
	private static Locale baseLocale; // Original application locale
	private static Character decimalSeparator; // The character used as the decimal separator in the formatter locale
	private static Locale currentLocale;
	private static String defaultLanguage; // The code for the default language
	private static String allowedLanguages; // Comma-separated list of language codes
	private static String formatterLocale; // Locale information to format dates and numbers
	private static NumberFormat numberFormat;
	private static Locale systemLocale; // The locale the system reports as its default
	/**
	 * Boxed on purpose: loadSettings reads the stored flag while this is null or false, so a flag
	 * saved earlier is picked up even though the static initializer sets false.
	 */
	private static Boolean localeSet; // If any locale related information has been set (from the server, or from the prior settings store)

	static
	{
		localeSet = false;
	}

	///
	/// Private helper functions for generating the required information
	///

	/**
	 * Caches the current system locale and makes sure the base locale is set.
	 */
	public static void cacheSystemLocale() {
		systemLocale = Locale.getDefault();

		// Make sure baseLocale is set.
		if(baseLocale == null) {
			setBaseLocale(systemLocale);
		}
	}

	/**
	 * Initializes the locale settings without enabling the internal culture handling.
	 *
	 * @param context A context from which to derive the dependent resources.
	 */
	public static void initialize(Context context)
	{
		initialize(context, false);
	}

	/**
	 * Sets the base locale from the current resources, resets the resources to it and reloads the locale settings.
	 *
	 * @param context A context from which to derive the dependent resources.
	 * @param enableCulture Whether the formatter locale may be left unset.
	 */
	public static void initialize(Context context, boolean enableCulture)
	{
		// The base locale is taken before resetResources, so the reset restores the locale the
		// resources reported on entry.
		Resources resources = context.getResources();
		setBaseLocale(resources.getConfiguration().locale);

		// Use the new base locale
		resetResources(resources);

		// Now reload settings. Once settings from the server are enabled, they need to be processed afterwards.
		loadSettings(context, enableCulture);
	}

	/**
	 * Generate or load (from persistent storage) values for the default and allowed languages and the formatter locale.
	 * Also sets the app locale (what the UI will be shown in) and the default locale.
	 *
	 * @param context A context from which to derive the dependent resources.
	 */
	public static void loadSettings(Context context, boolean enableCulture) {
		Resources resources = context.getResources();

		// If either the default or the list of allowed languages is missing, load them
		Boolean useInternalLangs = defaultLanguage == null || allowedLanguages == null;
		if (useInternalLangs) {
			if (MyChartManager.isEpicSubmittedApp()) {
				loadBrandingLocales(context);
			} else {
				// If it's not a branded app and no preferences have been saved, it will just use English as the only language.
				defaultLanguage = PreferenceStore.getString("Preference_Default_Lang", "en");
				allowedLanguages = PreferenceStore.getString("Preference_Allowed_Langs", defaultLanguage);
			}
		}

		// Don't load the settings if we intend to force the app culture to Arabic.
		if (!forceArabic()) {
			// If the formatter locale is not set, use internal culture
			if (formatterLocale == null) {
				if (MyChartManager.isEpicSubmittedApp()) {
					loadBrandingFormatter(context, enableCulture);
				} else {
					// If it's not a branded app and no preferences have been saved, use US formatting,
					// unless the internal culture handling is enabled, in which case the value should be null.
					formatterLocale = PreferenceStore.getString("Preference_Format_Locale", (enableCulture) ? null : "en-US");
				}
			}

			if (localeSet == null || !localeSet) {
				localeSet = PreferenceStore.getBoolean("Preference_Locale_Set");
			}
		}

		// Cached locales are cleared before applying so getAppLocale recomputes from the freshly
		// loaded languages instead of a stale appLocale.
		clearCachedLocales();
		applyResources(resources);
	}

	/**
	 * Loads the branding formatter.
	 * @param context Context to access the app's resources and pull branding values.
	 * @param enableCulture If true, the formatter will default to null.  If false, it will default to any saved value or "en-US".
	 */
	private static void loadBrandingFormatter(Context context, boolean enableCulture) {
		// trim() runs before the whitespace check, so a branding string of only spaces counts as
		// unset.
		String brandingFormatter = context.getString(R.string.Branding_FormatterLocale).trim();
		if (StringUtils.isNullOrWhiteSpace(brandingFormatter)) {
			// If in a branded app and the formatter locale
			// isn't set (e.g. no applicable culture) or the new internal culture handling isn't enabled, use any previously saved value or the default US culture.
			if (enableCulture) {
				formatterLocale = null;
			} else {
				formatterLocale = PreferenceStore.getString("Preference_Format_Locale", "en-US");
			}
		} else {
			// Use the formatter from branding.
			formatterLocale = brandingFormatter;
		}
	}

	/**
	 * Loads the allowed/default languages from branding.xml.
	 * @param context Context to access the app's resources and pull branding values.
	 */
	private static void loadBrandingLocales(Context context) {
		// Default language
		String brandingDefaultLang = context.getString(R.string.Branding_DefaultLanguage).trim();
		if (StringUtils.isNullOrWhiteSpace(brandingDefaultLang)) {
			// If in a branded app and no preferences have been saved, it will just use English as the only language.
			defaultLanguage = PreferenceStore.getString("Preference_Default_Lang", "en");
		} else {
			defaultLanguage = brandingDefaultLang;
		}

		// Allowed languages
		String brandingAllowedLangs = context.getString(R.string.Branding_AllowedLanguages).trim();
		if (StringUtils.isNullOrWhiteSpace(brandingAllowedLangs)) {
			// If in a branded app and no preferences have been saved, it will just use the default language.
			allowedLanguages = PreferenceStore.getString("Preference_Allowed_Langs", defaultLanguage);
		} else {
			allowedLanguages = brandingAllowedLangs;
		}
	}

	/**
	 * After saving new settings, some of the cached locale properties should be cleared.
	 */
	private static void clearCachedLocales() {
		currentLocale = null;
		appLocale = null;
		systemLocale = null;
		numberFormat = null;
		decimalSeparator = null;
	}

	/**
	 * Forces the app's culture to Arabic if the pseudolocale is in use.
	 */
	private static Boolean forceArabic() {
		// Pseudolocale wins over server, branding and stored values: it pins Arabic as the only
		// allowed language and ar-AE formatting, and reports the locale as not set.
		if (isPseudoLocale()) {
			allowedLanguages = "ar";
			formatterLocale = "ar-AE";
			localeSet = false;
			return true;
		}

		return false;
	}

	/**
	 * Sets the app locale (used for displaying) for the Android application
	 *
	 * @param resources  the current resources
	 */
	public static void applyResources(Resources resources) {
		Configuration configuration = resources.getConfiguration();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();

		Locale updatedLocale = getAppLocale();
		configuration.locale = updatedLocale; // Used for displayed text via resources and string.format
		// Layout direction follows the same app locale so right-to-left languages mirror the UI
		// along with the text.
		configuration.setLayoutDirection(getAppLocale()); // Used for RTL
		resources.updateConfiguration(configuration, displayMetrics);
	}

	/**
	 * Retrieves the language locale override, if any.
	 *
	 * @return the language locale override, or null if unavailable
	 */
	private static Locale getLanguageLocaleOverride() {
		// Any failure reaching the manager, including one not yet created, counts as "no
		// override".
		try {
			return MyChartManager.getMyChartManager().getLanguageLocaleOverrideInternal();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Retrieves the locale override used to format dates/numbers, if any.
	 *
	 * @return the formatter locale override, or null if unavailable
	 */
	private static Locale getFormatterLocaleOverride() {
		try {
			return MyChartManager.getMyChartManager().getFormatterLocaleOverrideInternal();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads the language and formatter settings from the server, applies them and saves them.
	 */
	public static void loadFromServer(WebServer server, Resources resources) {
		// Reset first so the flag ends true only if the server supplied at least one of the three
		// locale settings.
		localeSet = false;

		HashMap<String, String> settings = server.getSettings();
		if (settings.containsKey("DEFAULTLANGUAGE")) {
			localeSet = true;
			defaultLanguage = settings.get("DEFAULTLANGUAGE");
		} else {
			defaultLanguage = "en";
		}

		// Under the pseudolocale the forced Arabic values are kept and the server's allowed
		// languages and formatter are ignored.
		if (!forceArabic()) {
			if (settings.containsKey("ALLOWEDLANGUAGES")) {
				localeSet = true;
				allowedLanguages = settings.get("ALLOWEDLANGUAGES");
			} else {
				allowedLanguages = defaultLanguage;
			}

			if (settings.containsKey("FORMATTERLOCALE")) {
				localeSet = true;
				formatterLocale = settings.get("FORMATTERLOCALE");
			} else {
				formatterLocale = "en-US";
			}
		}

		clearCachedLocales();
		applyResources(resources);
		// Saving last persists exactly what was applied; under the pseudolocale the default
		// language is stored as "en" so the pseudolocale does not survive as a saved default.
		saveSettings();
	}

	/**
	 * Save settings to appropriate keys in settings store
	 */
	public static void saveSettings() {
		PreferenceStore.putString("Preference_Allowed_Langs", allowedLanguages);
		PreferenceStore.putString("Preference_Default_Lang", isPseudoLocale() ? "en" : defaultLanguage);
		PreferenceStore.putString("Preference_Format_Locale", formatterLocale);
		PreferenceStore.putBoolean("Preference_Locale_Set", localeSet);
	}

	/**
	 * Checks if the current locale is one of the locales available on the device
	 *
	 * @return true if matched; false otherwise
	 */
	private static boolean isLocaleAvailable() {
		if (currentLocale == null) {
			return false;
		}
		boolean matchIsIdentified = false;
		Locale[] localeList = Locale.getAvailableLocales();
		for (Locale locale : localeList) {
			if (currentLocale.equals(locale)) {
				matchIsIdentified = true;
				break;
			}
		}
		return matchIsIdentified;
	}

	public static boolean isArabic() {
		if (currentLocale != null) {
			// Matches only these exact tags; plain "ar" or other Arabic regions return false.
			return !StringUtils.isNullOrWhiteSpace(currentLocale.toLanguageTag()) &&
			(currentLocale.toLanguageTag().equals("ar-SA") || currentLocale.toLanguageTag().equals("ar-AE") || currentLocale.toLanguageTag().equals("ar-LB"));
		} else {
			return !StringUtils.isNullOrWhiteSpace(formatterLocale) &&
			(formatterLocale.equals("ar-SA") || formatterLocale.equals("ar-AE") || formatterLocale.equals("ar-LB"));
		}
	}

	public static boolean isRightToLeft() {
		String tag;
		// currentLocale is set only by getLocale and nulled by clearCachedLocales, so before
		// getLocale runs the decision comes from the formatter locale string.
		if (currentLocale != null && !StringUtils.isNullOrWhiteSpace(currentLocale.toLanguageTag())) {
			tag = currentLocale.toLanguageTag();
		} else if (!StringUtils.isNullOrWhiteSpace(formatterLocale)) {
			tag = formatterLocale;
		} else {
			return false;
		}

		switch (tag) {
			case "ar-SA":
			case "ar-AE":
			case "ar-LB":
			// English in these Gulf and Levant regions is also treated as right-to-left.
			case "en-SA":
			case "en-AE":
			case "en-LB":
			// Compared against the formatter string, which uses an underscore here while
			// getFormatterLocaleTag reports "zy-Epic".
			case "zy_Epic": // pseudolocale tag
				return true;
		}

		return false;
	}

	/**
	 * Creates a context whose configuration uses the app locale.
	 */
	public static Context createLocalizedContext(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		configuration.setLocale(getAppLocale());
		return context.createConfigurationContext(configuration);
	}

	public static Context updateResourcesLocale(Context context) {
		applyResources(context.getResources());
		return context;
	}

	///
	/// Public functions for returning useful information about the user's configuration
	///

	/**
	 * Builds a locale based on the app locale and current Android locale
	 */
	public static Locale getAppLocale() {
		if (isPseudoLocale()) {
			appLocale = new Locale("ar", "AE");
			return appLocale;
		}
		// A change to the JVM default locale invalidates the cached app locale; the new system
		// locale's language is then re-checked against the allowed list.
		if (systemLocale == null || !systemLocale.equals(Locale.getDefault())) {
			cacheSystemLocale();
			appLocale = null;
		}
		if (appLocale == null) {
			String usrLocale = systemLocale.getLanguage();
			String usrCountry;
			if (!StringHelper.isNullOrEmpty(formatterLocale)) {
				// Country is the part after the first '-': "en-US" gives "US". Without a '-',
				// indexOf is -1 and the whole string becomes the country.
				usrCountry = formatterLocale.substring(formatterLocale.indexOf('-') + 1);
			}
			else {
				usrCountry = systemLocale.getCountry();
			}

			// Substring test on the comma-separated list, so "en" is found in "fr,en" and also
			// inside any longer code containing it.
			if (!allowedLanguages.contains(usrLocale)) // use default language
			{
				String retrievedDefaultLang = defaultLanguage;
				if (StringUtils.isNullOrWhiteSpace(defaultLanguage)) {
					retrievedDefaultLang = "en";
				}
				appLocale = new Locale(retrievedDefaultLang, usrCountry);
			} else {
				appLocale = new Locale(usrLocale, usrCountry);
			}
		}
		// A language override replaces the computed locale on every call, but the computed value
		// stays cached underneath it.
		Locale straightFeedLocale = getLanguageLocaleOverride();
		if (straightFeedLocale != null) {
			appLocale = straightFeedLocale;
		}
		return appLocale;
	}

	/**
	 * Retrieves the symbol to use as decimal separator
	 */
	public static char getDecimalSeparator2() {
		if (decimalSeparator == null) {
			// Cached until clearCachedLocales; derived from getLocale, so Arabic and other
			// right-to-left cases yield the en-GB separator '.'.
			decimalSeparator = DecimalFormatSymbols.getInstance(LocaleUtil.getLocale()).getDecimalSeparator();
		}
		return decimalSeparator;
	}

	/**
	 * Retrieves a locale used to format dates/numbers
	 */
	public static Locale getLocale() {
		if (isPseudoLocale()) {
			currentLocale = new Locale("en", "GB");
			return currentLocale;
		}
		getFormatterLocaleName(); // Make sure it has been initialized
		// Only appLocale can be null here, since the call above always fills formatterLocale.
		if ((null == appLocale) || (null == formatterLocale)) {
			return Locale.getDefault();
		}

		String countryCode = formatterLocale.substring(formatterLocale.indexOf('-') + 1);
		String usrLanguage = appLocale.getLanguage();

		currentLocale = new Locale(usrLanguage, countryCode);
		if (!isLocaleAvailable()) {
			// Assumes the formatter contains '-'; without one, substring(0, -1) throws.
			String brandLanguage = formatterLocale.substring(0, formatterLocale.indexOf('-'));
			currentLocale = new Locale(brandLanguage, countryCode);
		}

		Locale roloc = currentLocale;

		// Arabic has to use the English(GB) locale in order to successfully
		// parse numbers. All date/number formatting in Arabic uses
		// English, so make sure all Locale-related methods use English as well.
		if (isRightToLeft()) {
			roloc = new Locale("en", "GB"); // EN/GB
		}

		// Return formatter override if it exists
		Locale formatterOverride = getFormatterLocaleOverride();
		if (formatterOverride != null) {
			// The override replaces both the cached and returned locale, even for right-to-left
			// languages.
			currentLocale = roloc = formatterOverride;
		}

		return roloc;
	}

	/**
	 * Returns the name of the locale to be used for the formatter.
	 *
	 * @return The name of the formatter locale, if available. Otherwise, "en-US" will be returned.
	 */
	public static String getFormatterLocaleName() {
		if (formatterLocale == null) {
			if (PreferenceStore.isAvailable()) {
				formatterLocale = PreferenceStore.getString("Preference_Format_Locale", "en-US");
			} else {
				formatterLocale = "en-US";
			}
		}

		return formatterLocale;
	}

	/**
	 * Returns the current locale's tag, or an empty string if the locale has not been set.
	 *
	 * @return This locale's language tag.
	 */
	public static String getLocaleTag() {
		return getLocaleTag(localeSet);
	}

	/**
	 * Returns whether or not the locale has been set.
	 *
	 * @return Whether or not the locale has been set.
	 */
	public static boolean isLocaleSet() {
		return localeSet;
	}

	/**
	 * Returns true if current country is USA; false otherwise
	 */
	public static boolean isUsaLocale() {
		return (LocaleUtil.getLocale().getISO3Country()
								   .equalsIgnoreCase("USA"));
	}

	/**
	 * Returns the locale-appropriate NumberFormat.
	 *
	 * @return The locale-appropriate NumberFormat.
	 */
	public static NumberFormat getNumberFormat() {
		if (numberFormat == null) {
			numberFormat = NumberFormat.getNumberInstance(getLocale());
			// Allows up to 10 fraction digits so formatting does not round to the default of 3.
			numberFormat.setMaximumFractionDigits(10);
		}

		return numberFormat;
	}

	/**
	 * Determines whether month comes first in displayed dates.
	 *
	 * @return Whether month comes first in displayed dates in this locale in short date format.
	 */
	public static boolean usesMonthFirstDate() {
		if (LocaleUtil.isArabic()) {
			return false;
		}
		DateFormat shortFormat = DateUtil.getDateFormat(DateUtil.DateFormatStringType.MONTH_DATE_SHORT);

		if (shortFormat instanceof SimpleDateFormat) { // Cast to SimpleDateFormat so we can get the pattern.
			SimpleDateFormat dateFormat = (SimpleDateFormat) shortFormat;
			String formatDescription = dateFormat.toPattern();

			// Process the date pattern to the point where we can evaluate whether "m" or "d" comes first.
			if (!StringUtils.isNullOrWhiteSpace(formatDescription)) {
				// Get the first character and make it lowercase.
				String firstChar = formatDescription.substring(0, 1);
				firstChar = firstChar.toLowerCase();

				// If the first character is "d", the date is displayed d/m, so we return false.
				if (firstChar.equals("d")) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Formats a raw String representing a country code into a legible one for
	 * the current device's language.
	 * 
	 * @param country The country code to format.
	 */
	public static String getCountryDisplayName(String country)
	{
		if (country == null) return null;
		return new Locale(Locale.getDefault().getLanguage(), country).getDisplayCountry();
	}

	public static double parseNumber(String value) throws ParseException {
		NumberFormat format = LocaleUtil.getNumberFormat();
		// parse stops at the first character it cannot use, so "12abc" yields 12; only text with
		// no leading number throws ParseException.
		Number result = format.parse(value);

		return result.doubleValue();
	}

	/**
	 * Load default values for the default and allowed languages and the formatter locale.
	 * Also sets the app locale (what the UI will be shown in) and the current locale.
	 */
	public static void loadSettings(Context context) {
		LocaleUtil.loadSettings(context, false);
	}

	/**
	 * Returns the current locale's tag. If the locale has not been set, an empty string is returned instead.
	 *
	 * @param localeSet Whether or not the locale has been set.
	 * @return This locale's language tag.
	 */
	public static String getLocaleTag(boolean localeSet) {
		if (!localeSet) {
			return "";
		}
		return toLocaleTag(getAppLocale());
	}

	/**
	 * Returns the current locale's tag or the pseudolocale tag if the pseudolocale is in use.
	 *
	 * @return This formatter locale's name.
	 */
	public static String getFormatterLocaleTag() {
		return getFormatterLocaleTag(localeSet);
	}

	/**
	 * Returns the current locale's tag or the pseudolocale tag if the pseudolocale is in use.
	 *
	 * @param localeSet Whether or not the locale has been set.
	 * @return This formatter locale's name.
	 */
	public static String getFormatterLocaleTag(boolean localeSet) {
		if (isPseudoLocale()) {
			// Hyphen form of the pseudolocale tag; isRightToLeft checks the underscore form.
			return "zy-Epic";
		} else {
			return getLocaleTag(localeSet);
		}
	}

	/**
	 * Resets the resources to the app's original locale and default language
	 */
	public static void resetResources(Resources resources) {
		Configuration configuration = resources.getConfiguration();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();

		// With no base locale recorded, this falls back to the JVM default locale.
		configuration.locale = (baseLocale == null)
			? Locale.getDefault()
			: baseLocale;

		resources.updateConfiguration(configuration, displayMetrics);

		// Clear cached default locale to reflect change
		defaultLanguage = null;
		clearCachedLocales();
	}

	/**
	 * Set the app's base locale
	 *
	 * @param locale the app locale starting point
	 */
	private static void setBaseLocale(Locale locale) {
		baseLocale = locale;
	}

	/**
	 * Obtains the 'flag' icon for the specified Country code
	 */
	public static int getFlagIcon(String code) {
		if (code == null) {
			return R.drawable.wp_flag_icon_none;
		}

		// Lowercased with the device locale before normalizing; unknown codes fall through to the
		// blank flag.
		switch (StringHelper.normalizeCode(code.toLowerCase(Locale.getDefault()))) {
			case "ae":
				return R.drawable.wp_flag_icon_ae;
			case "au":
				return R.drawable.wp_flag_icon_au;
			case "be":
				return R.drawable.wp_flag_icon_be;
			case "ca":
				return R.drawable.wp_flag_icon_ca;
			case "ch":
				return R.drawable.wp_flag_icon_ch;
			case "dk":
				return R.drawable.wp_flag_icon_dk;
			case "fi":
				return R.drawable.wp_flag_icon_fi;
			case "gb":
				return R.drawable.wp_flag_icon_gb;
			case "lb":
				return R.drawable.wp_flag_icon_lb;
			case "nl":
				return R.drawable.wp_flag_icon_nl;
			case "no":
				return R.drawable.wp_flag_icon_no;
			case "sa":
				return R.drawable.wp_flag_icon_sa;
			case "sg":
				return R.drawable.wp_flag_icon_sg;
			case "us":
				return R.drawable.wp_flag_icon_us;
			case "za":
				return R.drawable.wp_flag_icon_za;
			default:
				return R.drawable.wp_flag_icon_none;
		}
	}

	/**
	 * Determines whether the pseudolocale ("zy") is in use, either as the default language or through an override.
	 */
	private static Boolean isPseudoLocale() {
		Locale _straightFeedLocale = getLanguageLocaleOverride();
		Locale _formatterOverride = getFormatterLocaleOverride();
		// The pseudolocale is the language "zy", matched case-insensitively, as the default
		// language or in either override.
		Boolean defaultIsPseudo = defaultLanguage != null && defaultLanguage.compareToIgnoreCase("zy") == 0;
		Boolean overrideIsPseudo = _straightFeedLocale != null && _straightFeedLocale.getLanguage().compareToIgnoreCase("zy") == 0;
		overrideIsPseudo |= _formatterOverride != null && _formatterOverride.getLanguage().compareToIgnoreCase("zy") == 0;
		return defaultIsPseudo || overrideIsPseudo;
	}

	/**
	 * Converts a locale to its tag version (ie. xx-XX), instead of the default locale toString method (ie. xx_XX).
	 *
	 * @param locale The locale to be converted.
	 * @return The locale's tag version.
	 */
	public static String toLocaleTag(Locale locale) {
		// Built by hand, so a locale with no country gives a trailing hyphen, e.g. "en-".
		return locale.getLanguage() + "-" + locale.getCountry();
	}
}
