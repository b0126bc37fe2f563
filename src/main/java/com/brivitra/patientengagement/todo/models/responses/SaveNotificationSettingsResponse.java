package com.brivitra.patientengagement.todo.models.responses;

/**
 * The portal's answer to saving the to-do reminder settings.
 */
public class SaveNotificationSettingsResponse {
}
