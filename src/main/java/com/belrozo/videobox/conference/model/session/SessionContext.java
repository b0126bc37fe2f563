package com.belrozo.videobox.conference.model.session;

/**
 * The conference context a session belongs to.
 */
public class SessionContext {
}
