package com.belrozo.videobox.conference.context.cache;

/**
 * One cached user event.
 */
public class UserEvent {
    public final long userId;
    public final long timeMillis;
    public final int extraData;

    public UserEvent(long userId, long timeMillis, int extraData) {
        this.userId = userId;
        this.timeMillis = timeMillis;
        this.extraData = extraData;
    }
}
