package com.belrozo.videobox.ptapp;

import com.belrozo.videobox.ptapp.mm.ZoomMessage;

// Stand-in for the messenger's thread data: the sort order of threads (0 by time of the thread,
// 1 by last reply) and whether a thread has replies.
public class ThreadDataProvider {
    public int threadSortType;

    public int getThreadSortType() {
        return threadSortType;
    }

    public int threadHasCommentsOdds(ZoomMessage message) {
        return message.getTotalCommentsCount() > 0 ? 1 : 0;
    }
}
