/*
 * Builds the portal requests for the patient's to-do tasks: fetching the tasks, adding a task, and
 * reading and saving reminder settings. Each method calls WebService.forContext with the patient
 * context, a shared version string, a path and a response class, adds any parameters, and returns
 * the request without running it. The caller attaches listeners and calls run, as
 * PatientCreatedTaskFragment does.
 */
package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.responses.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SaveNotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.TasksResponse;

/**
 * The portal's to-do services: the patient's tasks and their reminder settings.
 */
public class TodoWebService {
    /**
     * Passed as the version argument to every request this class builds.
     */
    private static final String VERSION = "_2019";
    /**
     * Created when the class loads; the class has no mutable state, so this one instance is
     * shared.
     */
    private static final TodoWebService instance = new TodoWebService();

    public static TodoWebService getInstance() {
        return instance;
    }

    /**
     * Takes no parameters beyond the patient context.
     */
    public IWebService<TasksResponse> getTasks(PatientContext patientContext) {
        return WebService.forContext(patientContext, VERSION, "{PatientIndex}/ToDo/GetTasks", TasksResponse.class);
    }

    /** Adds a task the patient made, due once or every given number of days. */
    public IWebService<Void> createTask(PatientContext patientContext, String name, int repeatDays, boolean once) {
        // Void.class is the response type, so the request's completion carries no result data.
        // Name, RepetitionDays and Once are sent under these exact parameter names.
        return WebService.forContext(patientContext, VERSION, "{PatientIndex}/ToDo/CreateTask", Void.class)
                .addParameter("Name", name)
                .addParameter("RepeatDays", repeatDays)
                .addParameter("Once", once);
    }

    public IWebService<NotificationSettingsResponse> getNotificationSettings(PatientContext patientContext) {
        // Reads the patient's current reminder settings.
        return WebService.forContext(patientContext, VERSION, "{PatientIndex}/ToDo/GetNotificationSettings", NotificationSettingsResponse.class);
    }

    public IWebService<SaveNotificationSettingsResponse> saveNotificationSettings(PatientContext patientContext, boolean anyEnabled,
                                                                               boolean dailyEmail, String dailyTime, NotificationSettings settings) {
        // The four values go out as separate parameters; settings is passed as an object.
        return WebService.forContext(patientContext, VERSION, "{PatientIndex}/ToDo/SaveNotificationSettings", SaveNotificationSettingsResponse.class)
                .addParameter("AnyEnabled", anyEnabled)
                .addParameter("DailyEmail", dailyEmail)
                .addParameter("DailyTime", dailyTime)
                .addParameter("Settings", settings);
    }
}
