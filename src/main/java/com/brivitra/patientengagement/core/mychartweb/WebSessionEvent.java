/*
 * Describes one step of the background web session as an event type plus the user and patient
 * context it applies to. Instances come only from the static factories, one factory per type, and
 * callers read them back through the getters without changing them.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * A step the {@link WebSessionManager} queues for the background web session.
 */
class WebSessionEvent {

    /**
     * The kinds of step. Each factory below creates exactly one of these types.
     */
    enum SessionEventType {
        INIT_SESSION,
        SWITCH_CONTEXT,
        CLEANUP_SESSION,
        KEEP_ALIVE,
        SET_UP_LOGOUT
    }

    private final SessionEventType _eventType;
    private final UserContext _userContext;
    private final PatientContext _patientContext;

    /**
     * The constructor is private so an event can only pair a type with its contexts through the
     * named factories. None of the factories checks for null, so either context may be null.
     */
    private WebSessionEvent(SessionEventType eventType, UserContext userContext, PatientContext patientContext) {
        _eventType = eventType;
        _userContext = userContext;
        _patientContext = patientContext;
    }

    static WebSessionEvent getInitEvent(UserContext user, PatientContext patient) {
        return new WebSessionEvent(SessionEventType.INIT_SESSION, user, patient);
    }

    static WebSessionEvent getSwitchContextEvent(UserContext user, PatientContext patient) {
        return new WebSessionEvent(SessionEventType.SWITCH_CONTEXT, user, patient);
    }

    static WebSessionEvent getCleanUpEvent(UserContext user, PatientContext patient) {
        return new WebSessionEvent(SessionEventType.CLEANUP_SESSION, user, patient);
    }

    static WebSessionEvent getKeepAliveEvent(UserContext user, PatientContext patient) {
        return new WebSessionEvent(SessionEventType.KEEP_ALIVE, user, patient);
    }

    static WebSessionEvent getSetUpLogoutEvent(UserContext user, PatientContext patient) {
        return new WebSessionEvent(SessionEventType.SET_UP_LOGOUT, user, patient);
    }

    SessionEventType getEventType() {
        return _eventType;
    }

    UserContext getUserContext() {
        return _userContext;
    }

    PatientContext getPatientContext() {
        return _patientContext;
    }
}
