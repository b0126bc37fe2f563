package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.google.gson.annotations.SerializedName;

/**
 * The portal's answer with the to-do reminder settings.
 */
public class NotificationSettingsResponse {
    @SerializedName("Settings")
    private NotificationSettings settings;

    /** The settings, or the defaults when the patient has none saved. */
    public NotificationSettings getSettings(PatientContext patientContext) {
        // With nothing saved, each call builds a new default object, so changes made to one are
        // lost on the next call. patientContext is not read.
        return settings == null ? new NotificationSettings() : settings;
    }
}
