package com.belrozo.videobox.conference.context;

/**
 * The group a conference session is started in.
 */
public enum ZmContextGroupSessionType {
    MAIN
}
