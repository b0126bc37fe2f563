package com.belrozo.videobox.conference.model.message;

/**
 * A command from the conference to the meeting screen.
 */
public class ConfUICommand<T> {
    private final ZmConfUICmdType type;
    private final T data;

    public ConfUICommand(ZmConfUICmdType type, T data) {
        this.type = type;
        this.data = data;
    }

    public ZmConfUICmdType getType() {
        return type;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ConfUICommand{type=" + type + ", data=" + data + "}";
    }
}
