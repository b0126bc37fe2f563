package com.belrozo.videobox.conference.model.data;

/**
 * A conference status change: its code and value.
 */
public class StatusChangeBean {
    private final int cmd;
    private final long value;

    public StatusChangeBean(int cmd, long value) {
        this.cmd = cmd;
        this.value = value;
    }

    public int getCmd() {
        return cmd;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "StatusChangeBean{cmd=" + cmd + ", value=" + value + "}";
    }
}
