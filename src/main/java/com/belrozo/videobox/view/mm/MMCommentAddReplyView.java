package com.belrozo.videobox.view.mm;

import android.content.Context;
import android.widget.TextView;

/**
 * The "add a reply" row under a thread.
 */
public class MMCommentAddReplyView extends TextView {
    /**
     * Null until the code that builds the row sets it; the constructor leaves it unset.
     */
    public MMMessageItem messageItem;

    public MMCommentAddReplyView(Context context) {
        super(context);
    }
}
