package com.belrozo.videobox.conference.model.message;

public enum ZmConfInnerMsgType {
    SHOW_MESSAGE_TIP,
    ANNOUNCE_TEXT_IN_UI
}
