package com.belrozo.videobox.conference.model.message;

public enum ZmConfUICmdType {
    CONF_CMD_STATUS_CHANGED
}
