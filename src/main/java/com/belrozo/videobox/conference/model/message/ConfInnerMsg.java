package com.belrozo.videobox.conference.model.message;

/**
 * A message between the parts of the meeting screen.
 */
public class ConfInnerMsg<T> {
    private final ZmConfInnerMsgType type;
    private final T data;

    public ConfInnerMsg(ZmConfInnerMsgType type, T data) {
        this.type = type;
        this.data = data;
    }

    public ZmConfInnerMsgType getType() {
        return type;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ConfInnerMsg{type=" + type + ", data=" + data + "}";
    }
}
