/*
 * Builds the row that sums up a thread's replies. The constructor creates every child view itself
 * and adds it in a fixed order, so callers only fill in the public fields. Those fields give
 * direct access to each child, and messageItem records which message the row belongs to.
 */
package com.belrozo.videobox.view.mm;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The "more replies" row under a thread: the reply count, the new-reply mark and the unread,
 * at-all and at-me counts.
 */
public class MMCommentMoreReplyView extends LinearLayout {
    public MMMessageItem messageItem;
    public final TextView txtReplyCount;
    public final View newReplyMark;
    public final View replyIcon;
    public final TextView txtMarkUnread;
    public final TextView txtAtAll;
    public final TextView txtAtMe;

    public MMCommentMoreReplyView(Context context) {
        super(context);
        // The order of the addView calls below sets the left-to-right order of the children, from
        // the reply icon first to the at-me count last.
        replyIcon = new View(context);
        newReplyMark = new View(context);
        txtReplyCount = new TextView(context);
        txtMarkUnread = new TextView(context);
        txtAtAll = new TextView(context);
        txtAtMe = new TextView(context);
        addView(replyIcon);
        addView(newReplyMark);
        addView(txtReplyCount);
        addView(txtMarkUnread);
        addView(txtAtAll);
        addView(txtAtMe);
    }
}
