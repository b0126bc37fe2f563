/*
 * Buffers user events (user id, time and an extra value) in separate lists for event types 0, 1
 * and 2 while started. On each flush pass it hands a type's list to the listener once the list has
 * stopped growing quickly or has reached that type's size cap. Per-type batch sizes and caps are
 * fixed in the constructor. The lists themselves exist only between startWithListener and stop,
 * which also clears the sizes recorded by earlier passes.
 */
package com.belrozo.videobox.conference.context.cache;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import us.zoom.androidlib.util.ZMLog;

public final class UserEventCachePolicy extends CachePolicy {
    private static final String TAG = "ZmUserEventCachePolicy";
    private SparseIntArray flushedSizeByType;
    private SparseArray<List<UserEvent>> pendingByType;
    private SparseIntArray batchSizeByType;
    /**
     * Size at which a type is flushed as a bulk regardless of growth: 1000 for types 0 and 1, and
     * 1500 for type 2.
     */
    private SparseIntArray flushThresholdByType;
    private UserEventFlushListener listener;

    public UserEventCachePolicy() {
        this.flushedSizeByType = new SparseIntArray();
        this.pendingByType = new SparseArray();
        this.batchSizeByType = new SparseIntArray();
        this.flushThresholdByType = new SparseIntArray();
        this.batchSizeByType.put(0, 10);
        this.batchSizeByType.put(2, 5);
        this.batchSizeByType.put(1, 10);
        this.flushThresholdByType.put(0, 1000);
        this.flushThresholdByType.put(2, 1500);
        this.flushThresholdByType.put(1, 1000);
    }

    public final void startWithListener(UserEventFlushListener listener) {
        ZMLog.d("ZmUserEventCachePolicy", "start mStarted =%b", new Object[]{this.started});
        if (!this.started) {
            super.start();
            this.pendingByType.put(0, new ArrayList());
            this.pendingByType.put(2, new ArrayList());
            this.pendingByType.put(1, new ArrayList());
            this.listener = listener;
        }
    }

    @Override
    public final void stop() {
        ZMLog.d("ZmUserEventCachePolicy", "end mStarted =%b", new Object[]{this.started});
        if (this.started) {
            super.stop();
            this.flushedSizeByType.clear();
            this.pendingByType.clear();
            this.listener = null;
        }
    }

    @Override
    protected final void flush() {
        this.flushType(0);
        this.flushType(1);
        this.flushType(2);
    }

    public final boolean addUserEvent(int eventType, long userId, long timeMillis, int extraData) {
        if (!this.started) {
            return false;
        } else {
            // Event types other than 0, 1 and 2 have no list and make this throw rather than
            // return false.
            List<UserEvent> pending = this.pendingByType.get(eventType);
            if (pending == null) {
                throw new NullPointerException("onReceiveUserEvent");
            } else {
                pending.add(new UserEvent(userId, timeMillis, extraData));
                return true;
            }
        }
    }

    private void flushType(int type) {
        List<UserEvent> pending = this.pendingByType.get(type);
        int nPendingSize = pending == null ? 0 : pending.size();
        if (nPendingSize != 0) {
            int nBatchSize = this.batchSizeByType.get(type);
            // For type 2 (batch 5) with an interval of 1000, the growth limit is 100 and the bulk
            // size 200; for types 0 and 1 (batch 10) they are 50 and 100.
            boolean deltaLessThanInterval = nPendingSize - this.flushedSizeByType.get(type, 0) < this.interval / (nBatchSize * 2);
            // Flush once the cache stops growing fast; large caches are flushed as a bulk.
            if (deltaLessThanInterval && nPendingSize > this.interval / nBatchSize || nPendingSize >= this.flushThresholdByType.get(type, 0)) {
                if (this.listener != null) {
                    this.listener.onFlush(true, type, pending);
                }

                // The listener sees the live list, which is emptied right after onFlush returns,
                // so it must copy anything it keeps.
                pending.clear();
            } else if (deltaLessThanInterval) {
                if (this.listener != null) {
                    this.listener.onFlush(false, type, pending);
                }

                pending.clear();
            }

            this.flushedSizeByType.put(type, pending.size());
        }
    }

    public interface UserEventFlushListener {
        void onFlush(boolean isBulk, int type, List<UserEvent> events);
    }
}
