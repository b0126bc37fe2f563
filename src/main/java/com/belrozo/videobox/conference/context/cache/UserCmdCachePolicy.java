/*
 * Buffers user ids per command type between startWithListener and stop. On each flush pass it
 * hands a command's whole pending list to the listener once that list has stopped growing quickly
 * or has become large. addUserCmd appends to the per-command list, and flush compares each list's
 * size with the size recorded on the previous pass. Calls to addUserCmd before start or after stop
 * are rejected, and stop drops any ids still pending without notifying the listener.
 */
package com.belrozo.videobox.conference.context.cache;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import us.zoom.androidlib.util.ZMLog;

public final class UserCmdCachePolicy extends CachePolicy {
    private static final String TAG = "ZmUserCmdCachePolicy";
    /**
     * Cap on pending ids per command; reaching it forces a bulk flush regardless of growth rate.
     */
    private static final int MAX_PENDING_SIZE = 1000;
    private static final HashSet<Integer> SUPPORTED_CMD_TYPES;
    private static SparseIntArray batchSizeByCmd;
    private static final int[] CMD_TYPES;
    private UserCmdFlushListener listener;
    /**
     * Pending size seen at the end of the previous flush pass for each command; it is 0 after the
     * list was handed off.
     */
    private SparseIntArray flushedSizeByCmd;
    /**
     * Holds one list per entry in CMD_TYPES, created on start. SUPPORTED_CMD_TYPES, batchSizeByCmd
     * and CMD_TYPES must name the same commands: a supported command without a list makes
     * addUserCmd throw, and one without a batch size divides by zero in flush.
     */
    private SparseArray<List<Long>> pendingByCmd = new SparseArray();

    public UserCmdCachePolicy() {
        this.flushedSizeByCmd = new SparseIntArray();
    }

    public final void startWithListener(UserCmdFlushListener listener) {
        ZMLog.d("ZmUserCmdCachePolicy", "start mStarted =%b", new Object[]{this.started});
        if (!this.started) {
            super.start();
            int[] cmdTypes = CMD_TYPES;
            int count = cmdTypes.length;

            for(int index = 0; index < count; ++index) {
                int cmd = cmdTypes[index];
                this.pendingByCmd.put(cmd, new ArrayList());
            }

            this.listener = listener;
        }
    }

    @Override
    public final void stop() {
        ZMLog.d("ZmUserCmdCachePolicy", "end mStarted =%b", this.started);
        if (this.started) {
            super.stop();
            this.flushedSizeByCmd.clear();
            this.pendingByCmd.clear();
            this.listener = null;
        }
    }

    @Override
    protected final void flush() {
        int[] cmdTypes = CMD_TYPES;
        int count = cmdTypes.length;

        for(int index = 0; index < count; ++index) {
            int cmd = cmdTypes[index];
            List<Long> pending = this.pendingByCmd.get(cmd);
            int nPendingSize = pending == null ? 0 : pending.size();
            if (nPendingSize != 0) {
                int nBatchSize = batchSizeByCmd.get(cmd);
                // With a batch size of 5 and an interval of 1000, the growth limit is 1000 / 10 =
                // 100 and the bulk size is 1000 / 5 = 200. So 250 pending after 200 last pass is a
                // bulk flush, 150 after 100 is a plain flush, and 150 after 0 waits for the next
                // pass.
                boolean deltaLessThanInterval = nPendingSize - this.flushedSizeByCmd.get(cmd, 0) < this.interval / (nBatchSize * 2);
                // Flush once the cache stops growing fast; large caches are flushed as a bulk.
                if (deltaLessThanInterval && nPendingSize > this.interval / nBatchSize || nPendingSize >= MAX_PENDING_SIZE) {
                    if (this.listener != null) {
                        this.listener.onFlush(true, cmd, pending);
                    }

                    // The listener gets the live list, which is emptied right after onFlush
                    // returns, so a listener that keeps the ids must copy them.
                    pending.clear();
                } else if (deltaLessThanInterval) {
                    if (this.listener != null) {
                        this.listener.onFlush(false, cmd, pending);
                    }

                    pending.clear();
                }

                // Records 0 after a hand-off, or the current size when the list was kept, so the
                // next pass measures growth since this one.
                this.flushedSizeByCmd.put(cmd, pending.size());
            }
        }

    }

    public final boolean addUserCmd(int cmd, long userId) {
        if (!this.started) {
            return false;
        } else if (SUPPORTED_CMD_TYPES.contains(cmd)) {
            List<Long> pending = this.pendingByCmd.get(cmd);
            if (pending == null) {
                throw new NullPointerException("onUserStatusChanged");
            } else {
                // Ids are appended as given, so the same user can appear several times for one
                // command.
                pending.add(userId);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Runs the same decision as one iteration of the loop in flush, for a single command.
     */
    private void flushCmd(int cmd) {
        List<Long> pending = this.pendingByCmd.get(cmd);
        int nPendingSize = pending == null ? 0 : pending.size();
        if (nPendingSize != 0) {
            int nBatchSize = batchSizeByCmd.get(cmd);
            boolean deltaLessThanInterval = nPendingSize - this.flushedSizeByCmd.get(cmd, 0) < this.interval / (nBatchSize * 2);
            if (deltaLessThanInterval && nPendingSize > this.interval / nBatchSize || nPendingSize >= MAX_PENDING_SIZE) {
                if (this.listener != null) {
                    this.listener.onFlush(true, cmd, pending);
                }

                pending.clear();
            } else if (deltaLessThanInterval) {
                if (this.listener != null) {
                    this.listener.onFlush(false, cmd, pending);
                }

                pending.clear();
            }

            this.flushedSizeByCmd.put(cmd, pending.size());
        }
    }

    static {
        SUPPORTED_CMD_TYPES = new HashSet();
        batchSizeByCmd = new SparseIntArray();
        SUPPORTED_CMD_TYPES.add(5);
        SUPPORTED_CMD_TYPES.add(82);
        SUPPORTED_CMD_TYPES.add(10);
        SUPPORTED_CMD_TYPES.add(13);
        SUPPORTED_CMD_TYPES.add(23);
        SUPPORTED_CMD_TYPES.add(18);
        SUPPORTED_CMD_TYPES.add(17);
        SUPPORTED_CMD_TYPES.add(16);
        SUPPORTED_CMD_TYPES.add(15);
        batchSizeByCmd.put(5, 5);
        batchSizeByCmd.put(82, 5);
        batchSizeByCmd.put(10, 5);
        batchSizeByCmd.put(13, 5);
        batchSizeByCmd.put(23, 5);
        batchSizeByCmd.put(18, 5);
        batchSizeByCmd.put(17, 5);
        batchSizeByCmd.put(16, 5);
        batchSizeByCmd.put(15, 5);
        CMD_TYPES = new int[]{5, 82, 10, 13, 23, 18, 17, 16, 15};
    }

    public interface UserCmdFlushListener {
        void onFlush(boolean isBulk, int cmd, List<Long> userIds);
    }
}
