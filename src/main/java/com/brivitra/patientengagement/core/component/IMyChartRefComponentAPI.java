package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An object for accessing MyChartRefComponent functionality.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {
    IPETheme getDefaultTheme();
    Class<? extends Activity> getClassForOldLogin();
    Intent getMainActivityIntent(Context context);
    Date getDateFromServerDateFormat(String dateValue);
    Locale getFormatterLocale();
    boolean isArabicLocale();
    Locale getLanguageLocale();
    /**
     * Defaults to "en-US" unless an implementation overrides it.
     */
    default String getLanguageString(){
        return "en-US";
    }
    boolean isOrderMonthWeekday();
    boolean isSelfSubmittedCustomerUsingHomepage();
    void removeDeviceStoredString(String key);
    /**
     * The append flag is passed to implementations; its effect on the returned value is up to
     * them.
     */
    String getCommandLocale(boolean append);
    ComponentAccessResult hasAccessForHealthAdvisoryActivity(PatientContext patientContext);
    Intent getHealthAdvisoryActivityIntent(PatientContext patientContext, Context context, String osType, String osVersion, String applicationVersion, String appLanguage);
    Intent getHealthAdvisoryScheduleAppointmentActivityIntent(PatientContext patientContext, Context context, String osType, String osVersion, boolean isAppointment);
    Intent getTicketSchedulingActivityIntent(PatientContext patientContext, Context context, String pageTitle);
    String getDefaultPersonWprId(String patientContextID);
    void setDefaultPersonWprId(String patientContextID, String wprID);
    /**
     * With checkPreviousLoginAccess set, implementations may take previous login access into
     * account when reading the value.
     */
    String getDeviceStoredString(String key, boolean checkPreviousLoginAccess);
    void setDeviceStoredString(String key, String value, boolean checkPreviousLoginAccess);
    void setupDeviceForEncryption(Context context);

    /**
     * A representation of possible secondary login methods that will support this SDK.
     */
    enum SecondaryLoginMethod {
        /**
         * The methods listed here are only those the SDK can support;
         * getAvailableSecondaryLoginMethodsToSetUp narrows them for a given user.
         */
        PASSCODE,
        BIOMETRIC,
        TOUCHID,
        FACEID
    }

    /**
     * Fetch a list of the allowed secondary login methods for this user.
     * @param context A context.
     * @return A list of secondary login methods that are supported.
     */
    List<SecondaryLoginMethod> getAvailableSecondaryLoginMethodsToSetUp(Context context);

    /**
     * Clears all cookies in a particular domain.
     * @param value The domain to clear.
     */
    void clearCookiesInDomain(String value, boolean useDeleteAlgorithm);

    boolean isNewLoginEnabled(Context context);
    /**
     * Update the user has completed app review
     */
    void setAppReviewCardDismiss(boolean isDismiss);

    /**
     * Returns whether or not the app review card should display
     *
     */
    boolean shouldDisplayAppReviewCard();
    boolean hasPreloginCovidStatusToken();
    void incrementLoginCounter();
    boolean isSecondaryLoginEnabledForOtherUser();
    void setPreventSecondaryLoginAlert();
    void invalidateAlertsForPatient(Context context);

    /**
     * Get view for provider.
     *
     * @param context A context.
     * @param idBase64 id for the provider.
     * @param name Provider's name.
     * @param drNumber Doctor's number.
     * @param npi A string representation of an npi-id.
     * @param epicId An id.
     * @param isPatientProvider Is the provider selected as a patient provider.
     * @param providerIsHidden Is the provider hidden.
     * @param showHideButton Show hide button in detailed view.
     * @param canHideProvider Can provider be hidden.
     * @return View that contains the provider information and buttons to send a message or hide provider.
     */
    View getProviderDetailedView(Context context, String idBase64, String name, String drNumber, String npi,
                                 String epicId, boolean isPatientProvider, boolean providerIsHidden, boolean showHideButton,
                                 boolean canHideProvider, String hasRequestAppointmentOrgs, boolean isSentThruOtherOrg,
                                 String scheduleSupportLevel, String incomingProviderOrgs);

    /**
     * Used to get the information needed to create an intent to launch the app preferences page
     *
     * @param context           The context to create the intent.
     * @return Intent           An intent to launch the app preferences page
     */
    @NonNull
    Intent getAppPreferencesIntent(@NonNull Context context);

    /**
     * Used to check if the app preferences page exists and can be launched
     *
     * @return boolean  Whether or not the app preferences page exists and can be launched.
     */
    boolean hasAppPreferencesIntent(@NonNull Context context);

    /**
     * Must never return null; callers rely on a non-null string even when no appointment is
     * monitored.
     */
    @NonNull
    String getMonitoredAppointmentCSN(@NonNull Context context);

    /**
     * Used to remove the existing secondary login token from the environment.
     *
     * @param context           The context to use.
     */
    void removeExistingSecondaryLoginToken(@NonNull Context context);
}
