/*
 * Holds the reminder settings as Gson reads them from JSON, each field bound to the key in its
 * SerializedName. Booleans missing from the JSON stay false and the daily time stays null. Only
 * badge, email, push, call, SMS, sound, silent and the daily time have setters, so only those can
 * be changed on an instance. The other channel flags and the event flags keep whatever was read.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

/**
 * The patient's to-do reminder settings: the channels reminders go by, the daily reminder time
 * (seconds after midnight, as text) and which events they are sent for.
 */
public class NotificationSettings {
    /**
     * Each flag is bound by Gson to the key in its SerializedName; renaming a key breaks the
     * mapping to the JSON.
     */
    @SerializedName("Badge")
    private boolean badgeEnabled;
    @SerializedName("Email")
    private boolean emailEnabled;
    @SerializedName("Push")
    private boolean pushEnabled;
    @SerializedName("Call")
    private boolean callEnabled;
    @SerializedName("Sms")
    private boolean smsEnabled;
    @SerializedName("Sound")
    private boolean soundEnabled;
    @SerializedName("Silent")
    private boolean silentEnabled;
    /**
     * Stored and returned as the same string, with no parsing or check here; it is null when the
     * key is missing.
     */
    @SerializedName("DailyNotificationTime")
    private String dailyNotificationTime;
    @SerializedName("Voicemail")
    private boolean voicemailEnabled;
    @SerializedName("Fax")
    private boolean faxEnabled;
    @SerializedName("Text")
    private boolean textEnabled;
    @SerializedName("Mail")
    private boolean mailEnabled;
    @SerializedName("Portal")
    private boolean portalEnabled;
    @SerializedName("App")
    private boolean appEnabled;
    @SerializedName("Web")
    private boolean webEnabled;
    @SerializedName("Daily")
    private boolean dailyEnabled;
    @SerializedName("Summary")
    private boolean summaryEnabled;
    @SerializedName("DueSoon")
    private boolean dueSoonEnabled;
    @SerializedName("Overdue")
    private boolean overdueEnabled;
    @SerializedName("NewTask")
    private boolean newTaskEnabled;
    @SerializedName("Completed")
    private boolean completedEnabled;
    @SerializedName("Cancelled")
    private boolean cancelledEnabled;

    /**
     * Gives an instance with every flag false and no daily time.
     */
    public NotificationSettings() {
    }

    public boolean isBadgeEnabled() {
        return badgeEnabled;
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeEnabled = enabled;
    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public void setEmailEnabled(boolean enabled) {
        emailEnabled = enabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public boolean isCallEnabled() {
        return callEnabled;
    }

    public void setCallEnabled(boolean enabled) {
        callEnabled = enabled;
    }

    public boolean isSmsEnabled() {
        return smsEnabled;
    }

    public void setSmsEnabled(boolean enabled) {
        smsEnabled = enabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public boolean isSilentEnabled() {
        return silentEnabled;
    }

    public void setSilentEnabled(boolean enabled) {
        silentEnabled = enabled;
    }

    public String getDailyNotificationTime() {
        return dailyNotificationTime;
    }

    /**
     * Stores the string as given, so the caller must supply the seconds-after-midnight text, e.g.
     * "28800" for 8:00.
     */
    public void setDailyNotificationTime(String time) {
        dailyNotificationTime = time;
    }

    /**
     * From here on the flags have getters only, so they keep whatever the JSON held.
     */
    public boolean isVoicemailEnabled() {
        return voicemailEnabled;
    }

    public boolean isFaxEnabled() {
        return faxEnabled;
    }

    public boolean isTextEnabled() {
        return textEnabled;
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

    public boolean isPortalEnabled() {
        return portalEnabled;
    }

    public boolean isAppEnabled() {
        return appEnabled;
    }

    public boolean isWebEnabled() {
        return webEnabled;
    }

    public boolean isDailyEnabled() {
        return dailyEnabled;
    }

    public boolean isSummaryEnabled() {
        return summaryEnabled;
    }

    public boolean isDueSoonEnabled() {
        return dueSoonEnabled;
    }

    public boolean isOverdueEnabled() {
        return overdueEnabled;
    }

    public boolean isNewTaskEnabled() {
        return newTaskEnabled;
    }

    public boolean isCompletedEnabled() {
        return completedEnabled;
    }

    public boolean isCancelledEnabled() {
        return cancelledEnabled;
    }
}
