package com.belrozo.videobox.view.mm;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of a chat session's threads.
 */
public class MMThreadsRecyclerView extends RecyclerView {
    /** What the chat screen does when a row is bound or clicked. */
    public interface ThreadsEventListener extends AbsMessageView.OnMessageActionListener {
        void onMessageBound(MMMessageItem item);

        void onClickMoreReply(MMMessageItem item);

        void onClickAddReply(MMMessageItem item);
    }

    /**
     * The (Context, AttributeSet) constructor is the one layout inflation calls.
     */
    public MMThreadsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
