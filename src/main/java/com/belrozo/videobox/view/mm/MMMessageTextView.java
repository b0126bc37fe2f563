/*
 * Draws any chat row as a single padded text line. setMessageItem lets the base class store the
 * item and then chooses the text from messageType: a formatted date and time, a fixed label, or
 * the message itself.
 */
package com.belrozo.videobox.view.mm;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import us.zoom.androidlib.utils.ZmUIUtils;
import us.zoom.videomeetings.R;

/**
 * A chat row shown as text: a time header, the new-message mark, the loading row, or the
 * message's sender and body.
 */
class MMMessageTextView extends AbsMessageView {
    private final TextView text;

    MMMessageTextView(Context context) {
        super(context);
        text = new TextView(context);
        // Eight dp converted to pixels for the current screen density; the top and bottom padding
        // is half of that.
        int padding = ZmUIUtils.dip2px(context, 8);
        text.setPadding(padding, padding / 2, padding, padding / 2);
        addView(text);
    }

    @Override
    public void setMessageItem(MMMessageItem item) {
        super.setMessageItem(item);
        switch (item.messageType) {
            case MMMessageItem.MSG_TYPE_TIME:
                // Shows both the date and the time of displayTime, formatted for the device's
                // locale.
                text.setText(DateUtils.formatDateTime(getContext(), item.displayTime,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                break;
            case MMMessageItem.MSG_TYPE_NEW_MSG_MARK:
                text.setText(R.string.zm_mm_lbl_new_messages);
                break;
            case MMMessageItem.MSG_TYPE_LOADING:
                text.setText(R.string.zm_mm_lbl_loading);
                break;
            default:
                // With a sender name the row reads "name: body"; without one it shows the body as
                // it is.
                text.setText(item.senderName == null ? item.message : item.senderName + ": " + item.message);
                break;
        }
    }
}
