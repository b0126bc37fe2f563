package com.brivitra.patientengagement.todo.notifications;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.TodoWebService;
import com.brivitra.patientengagement.todo.enums.LoadStatus;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.responses.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SaveNotificationSettingsResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment to save/load notification settings status from web service
 */
public class NotificationSettingsFragment extends Fragment {
    /**
     * Implemented by the parent fragment; onAttach throws if the parent does not implement it.
     */
    interface NotificationSettingsCallbacks {
        void onLoadFailed();
        void onSettingsLoaded();
        void onSaveFailed();
        void onSettingsSaved();
    }

    private NotificationSettingsCallbacks callbacks;
    private NotificationSettings settings;
    private LoadStatus loadStatus;

    public static NotificationSettingsFragment newInstance(PatientContext patientContext) {
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Considers only the seven per-channel flags shown; the daily time and the other flags do not
     * count.
     */
    private boolean hasAnyEnabled(NotificationSettings settings) {
        return settings.isBadgeEnabled()
                || settings.isEmailEnabled()
                || settings.isPushEnabled()
                || settings.isCallEnabled()
                || settings.isSmsEnabled()
                || settings.isSoundEnabled()
                || settings.isSilentEnabled();
    }

    private void saveSettings(final NotificationSettings updatedSettings) {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }

        boolean has_any_enabled = hasAnyEnabled(updatedSettings);

        boolean is_daily_email_enabled;

        // The daily email flag sent to the service is taken from the badge flag of the updated
        // settings.
        is_daily_email_enabled = updatedSettings.isBadgeEnabled();

        String daily_notification_time = updatedSettings.getDailyNotificationTime();

        TodoWebService.getInstance().saveNotificationSettings(getPatientContext(), has_any_enabled, is_daily_email_enabled, daily_notification_time, updatedSettings)
                .setCompleteListener(new OnWebServiceCompleteListener<SaveNotificationSettingsResponse>() {
                    @Override
                    public void onWebServiceComplete(SaveNotificationSettingsResponse loader) {
                        // The saved values become the local settings.
                        settings.setBadgeEnabled(updatedSettings.isBadgeEnabled());
                        settings.setDailyNotificationTime(updatedSettings.getDailyNotificationTime());
                        settings.setEmailEnabled(updatedSettings.isEmailEnabled());
                        settings.setPushEnabled(updatedSettings.isPushEnabled());
                        settings.setCallEnabled(updatedSettings.isCallEnabled());
                        settings.setSmsEnabled(updatedSettings.isSmsEnabled());
                        settings.setSoundEnabled(updatedSettings.isSoundEnabled());
                        settings.setSilentEnabled(updatedSettings.isSilentEnabled());

                        if (callbacks != null) {
                            callbacks.onSettingsSaved();
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_save_notification_settings_failed, Toast.LENGTH_LONG).show();
                        }
                        if (callbacks != null) {
                            callbacks.onSaveFailed();
                        }
                    }
                })
                .run();
    }

    private void loadSettings() {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }

        loadStatus = LoadStatus.IN_PROGRESS;

        TodoWebService.getInstance().getNotificationSettings(getPatientContext())
                .setCompleteListener(new OnWebServiceCompleteListener<NotificationSettingsResponse>() {
                    @Override
                    public void onWebServiceComplete(NotificationSettingsResponse notificationSettings) {
                        // Replaces the defaults created in onCreate; getters read settings
                        // directly, so before this they report the default values.
                        settings = notificationSettings.getSettings(getPatientContext());
                        loadStatus = LoadStatus.COMPLETED;
                        if (callbacks != null) {
                            callbacks.onSettingsLoaded();
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_load_notification_settings_failed, Toast.LENGTH_LONG).show();
                        }
                        loadStatus = LoadStatus.ERROR;
                        if (callbacks != null) {
                            callbacks.onLoadFailed();
                        }
                    }
                })
                .run();
    }

    /**
     * Returns null when the fragment was not created through newInstance; load and save then do
     * nothing.
     */
    private PatientContext getPatientContext() {
        if (getArguments() == null || !getArguments().containsKey("ToDo_PatientContext")) {
            return null;
        }

        return getArguments().getParcelable("ToDo_PatientContext");
    }

    /**
     * Return true if text notifications should be sent
     *
     * @return boolean
     */
    public boolean isSmsEnabled() {
        return settings.isSmsEnabled();
    }

    /**
     * Return true if email notifications should be sent
     *
     * @return boolean
     */
    public boolean isEmailEnabled() {
        return settings.isEmailEnabled();
    }

    /**
     * Return true if push notifications should be sent
     *
     * @return boolean
     */
    public boolean isPushEnabled() {
        return settings.isPushEnabled();
    }

    /**
     * Return true if robocall notifications should be sent
     *
     * @return boolean
     */
    public boolean isCallEnabled() {
        return settings.isCallEnabled();
    }

    /**
     * Convert a Date to a String task notification time in seconds
     *
     * @param time
     *             The active time to convert.
     * @return String of the seconds
     */
    protected String formatTime(Date time) {
        // A null time is stored as an empty string, which getReminderTime treats as unset.
        if (time == null) {
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Seconds since midnight GMT with seconds dropped; 13:30 GMT gives 13 * 3600 + 30 * 60 =
        // 48600.
        return Long.toString((cal.get(Calendar.HOUR_OF_DAY) * 3600) + (cal.get(Calendar.MINUTE) * 60));
    }

    /**
     * Convert a String time in seconds to a Date
     *
     * @param time
     *             The time in seconds to convert.
     * @return Date The Date that is created off of the time variable.
     */
    protected Date parseTime(String time) {
        if (time == null || time.isEmpty()) {
            return null;
        }

        // The fields are set in GMT, as formatTime reads them, so a time survives a load and save.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        // Overflows the seconds field on purpose through lenient Calendar: 48600 seconds rolls
        // over to 13:30.
        cal.set(Calendar.SECOND, Integer.parseInt(time));
        return cal.getTime();
    }

    /**
     * Save all notification settings if the patient may update them; otherwise report a failed save.
     *
     * @param dailyTime
     *             the time of day stored as the daily notification time
     */
    public void updateSettings(boolean is_immediate_allowed, Date dailyTime, boolean is_text_allowed, boolean is_email_allowed, boolean is_button_allowed, boolean is_dailyemail_allowed, boolean is_voicemail_allowed, boolean is_daily_allowed) {
        // The parameters map to setters under different names; for example is_text_allowed sets
        // the email flag. Keep this order when changing callers.
        if (ToDoUtils.canUpdateNotificationSettings(getPatientContext())) {
            NotificationSettings updatedSettings = new NotificationSettings();
            updatedSettings.setBadgeEnabled(is_immediate_allowed);
            updatedSettings.setDailyNotificationTime(formatTime(dailyTime));
            updatedSettings.setEmailEnabled(is_text_allowed);
            updatedSettings.setPushEnabled(is_email_allowed);
            updatedSettings.setCallEnabled(is_button_allowed);
            updatedSettings.setSmsEnabled(is_dailyemail_allowed);
            updatedSettings.setSoundEnabled(is_voicemail_allowed);
            updatedSettings.setSilentEnabled(is_daily_allowed);
            saveSettings(updatedSettings);
        } else {
            // callbacks is null after onDetach, so calling this while detached and without
            // permission throws.
            callbacks.onSaveFailed();
        }
    }

    /**
     * Return true if the stored notification settings are valid
     *
     * @return boolean
     */
    public boolean isValid() {
        // Each row requires that an enabled event setting be paired with its matching flag; any
        // unmatched pair makes the settings invalid.
        if (isSummaryEnabled() && !isFaxEnabled()) {
            return false;
        }
        if (isNewTaskEnabled() && !isPortalEnabled()) {
            return false;
        }
        if (isDueSoonEnabled() && !isTextEnabled()) {
            return false;
        }
        if (isCompletedEnabled() && !isAppEnabled()) {
            return false;
        }
        if (isCancelledEnabled() && !isWebEnabled()) {
            return false;
        }
        if (isOverdueEnabled() && !isMailEnabled()) {
            return false;
        }
        if (isDailyEnabled() && !isVoicemailEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Return true if any of the channel flags is enabled.
     *
     * @return boolean
     */
    public boolean hasAnyChange() {
        return isFaxEnabled()
                || isTextEnabled()
                || isAppEnabled()
                || isMailEnabled()
                || isWebEnabled()
                || isPortalEnabled()
                || isVoicemailEnabled();

    }

    /**
     * Is voicemail call allowed?
     *
     * @return boolean
     */
    public boolean isVoicemailEnabled() {
        return settings.isVoicemailEnabled();
    }

    /**
     * Is fax enabled?
     *
     * @return boolean
     */
    public boolean isFaxEnabled() {
        return settings.isFaxEnabled();
    }

    /**
     * Is text-messaging enabled?
     *
     * @return boolean
     */
    public boolean isTextEnabled() {
        return settings.isTextEnabled();
    }

    /**
     * Is email enabled?
     *
     * @return boolean
     */
    public boolean isMailEnabled() {
        return settings.isMailEnabled();
    }

    /**
     * Is portal enabled?
     *
     * @return boolean
     */
    public boolean isPortalEnabled() {
        return settings.isPortalEnabled();
    }

    /**
     * Is app enabled?
     *
     * @return boolean
     */
    public boolean isAppEnabled() {
        return settings.isAppEnabled();
    }

    /**
     * Is Web enabled?
     *
     * @return boolean
     */
    public boolean isWebEnabled() {
        return settings.isWebEnabled();
    }

    /**
     * Return the stored daily notification time, or noon (GMT) if none is set.
     *
     * @return Date
     */
    public Date getReminderTime() {
        if (settings.getDailyNotificationTime() == null || settings.getDailyNotificationTime().isEmpty()) {
            // Noon GMT on the epoch day, since 12 * 3600 * 1000 = 43200000 ms.
            return new Date(43200000);  // 12:00 pm => 43200000 milliseconds since 12 AM
        } else {
            return parseTime(settings.getDailyNotificationTime());
        }
    }

    /**
     * Get the status of the loading of notification settings
     *
     * @return LoadStatus
     */
    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    /**
     * True if the summary setting or any of the portal options is enabled.
     *
     * @return boolean
     */
    public boolean hasLoadFailed() {
        // Returns true based only on the current flags, not on loadStatus.
        return isSummaryEnabled() || hasAnyPortalChannel();
    }

    /**
     * True if any of the portal options are checked or selected.
     *
     * @return boolean
     */
    public boolean hasAnyPortalChannel() {
        return isNewTaskEnabled()
                || isDueSoonEnabled()
                || isCompletedEnabled()
                || isCancelledEnabled()
                || isOverdueEnabled()
                || isDailyEnabled();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = this.getParentFragment();
        if (fragment instanceof NotificationSettingsCallbacks) {
            this.callbacks = (NotificationSettingsCallbacks) fragment;
        } else {
            // Also throws a NullPointerException when there is no parent fragment, because
            // fragment is null.
            throw new IllegalArgumentException(fragment.toString() +
                    " must implement " + NotificationSettingsCallbacks.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes so an in-flight request and the loaded settings
        // survive activity recreation.
        setRetainInstance(true);

        // Starts from defaults so getters are usable before the load completes.
        settings = new NotificationSettings();
        loadStatus = LoadStatus.NOT_STARTED;
        loadSettings();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks arriving while detached are dropped, so the parent misses load or save results
        // delivered during that time.
        this.callbacks = null;
    }

    /**
     * Is daily SMS/email enabled?
     *
     * @return boolean
     */
    public boolean isDailyEnabled() {
        return settings.isDailyEnabled();
    }

    /**
     * Is summary app enabled?
     *
     * @return boolean
     */
    public boolean isSummaryEnabled() {
        return settings.isSummaryEnabled();
    }

    /**
     * Is due soon email enabled?
     *
     * @return boolean
     */
    public boolean isDueSoonEnabled() {
        return settings.isDueSoonEnabled();
    }

    /**
     * Is overdue email enabled?
     *
     * @return boolean
     */
    public boolean isOverdueEnabled() {
        return settings.isOverdueEnabled();
    }

    /**
     * Is new email enabled?
     *
     * @return boolean
     */
    public boolean isNewTaskEnabled() {
        return settings.isNewTaskEnabled();
    }

    /**
     * Is completed email enabled?
     *
     * @return boolean
     */
    public boolean isCompletedEnabled() {
        return settings.isCompletedEnabled();
    }

    /**
     * Is cancelled email enabled?
     *
     * @return boolean
     */
    public boolean isCancelledEnabled() {
        return settings.isCancelledEnabled();
    }

    /**
     * Return true if any notification setting is enabled
     *
     * @return boolean
     */
    public boolean hasSettings() {
        return hasAnyEnabled(settings);
    }

    public boolean isSilentEnabled() {
        return settings.isSilentEnabled();
    }

    public boolean isBadgeEnabled() {
        return settings.isBadgeEnabled();
    }

    public boolean isSoundEnabled() {
        return settings.isSoundEnabled();
    }
}
