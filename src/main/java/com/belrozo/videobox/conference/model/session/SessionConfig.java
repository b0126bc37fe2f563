package com.belrozo.videobox.conference.model.session;

/**
 * Settings a conference session is created with.
 */
public class SessionConfig {
}
