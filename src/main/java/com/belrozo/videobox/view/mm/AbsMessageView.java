package com.belrozo.videobox.view.mm;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view of one chat row. A click opens the message and a long click its context menu, through
 * the listeners the list set; the other listeners are for the parts of a row that have them.
 */
public abstract class AbsMessageView extends FrameLayout {
    public interface OnMessageActionListener {
        void onClickMessage(MMMessageItem item);

        void onShowContextMenu(View view, MMMessageItem item);
    }

    protected MMMessageItem messageItem;
    private OnMessageActionListener onShowContextMenuListener;
    private OnMessageActionListener onClickMessageListener;
    protected OnMessageActionListener onClickStatusImageListener;
    protected OnMessageActionListener onClickAvatarListener;
    protected OnMessageActionListener onClickCancelListener;
    protected OnMessageActionListener onLongClickAvatarListener;
    protected OnMessageActionListener onClickAddonListener;
    protected OnMessageActionListener onClickMeetingNOListener;
    protected OnMessageActionListener onClickActionListener;
    protected OnMessageActionListener onClickActionMoreListener;
    protected OnMessageActionListener onClickLinkPreviewListener;
    protected OnMessageActionListener onClickGiphyBtnListener;
    protected OnMessageActionListener onClickTemplateActionMoreListener;
    protected OnMessageActionListener onClickTemplateListener;
    protected OnMessageActionListener onClickReactionLabelListener;
    protected OnMessageActionListener onClickPhoneNumberListener;

    public AbsMessageView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickMessageListener != null && messageItem != null) {
                    onClickMessageListener.onClickMessage(messageItem);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onShowContextMenuListener == null || messageItem == null) {
                    return false;
                }
                onShowContextMenuListener.onShowContextMenu(v, messageItem);
                return true;
            }
        });
    }

    public void setMessageItem(MMMessageItem item) {
        messageItem = item;
    }

    public void setOnShowContextMenuListener(OnMessageActionListener l) {
        onShowContextMenuListener = l;
    }

    public void setOnClickMessageListener(OnMessageActionListener l) {
        onClickMessageListener = l;
    }

    public void setOnClickStatusImageListener(OnMessageActionListener l) {
        onClickStatusImageListener = l;
    }

    public void setOnClickAvatarListener(OnMessageActionListener l) {
        onClickAvatarListener = l;
    }

    public void setOnClickCancelListenter(OnMessageActionListener l) {
        onClickCancelListener = l;
    }

    public void setOnLongClickAvatarListener(OnMessageActionListener l) {
        onLongClickAvatarListener = l;
    }

    public void setOnClickAddonListener(OnMessageActionListener l) {
        onClickAddonListener = l;
    }

    public void setOnClickMeetingNOListener(OnMessageActionListener l) {
        onClickMeetingNOListener = l;
    }

    public void setmOnClickActionListener(OnMessageActionListener l) {
        onClickActionListener = l;
    }

    public void setmOnClickActionMoreListener(OnMessageActionListener l) {
        onClickActionMoreListener = l;
    }

    public void setOnClickLinkPreviewListener(OnMessageActionListener l) {
        onClickLinkPreviewListener = l;
    }

    public void setmOnClickGiphyBtnListener(OnMessageActionListener l) {
        onClickGiphyBtnListener = l;
    }

    public void setmOnClickTemplateActionMoreListener(OnMessageActionListener l) {
        onClickTemplateActionMoreListener = l;
    }

    public void setmOnClickTemplateListener(OnMessageActionListener l) {
        onClickTemplateListener = l;
    }

    public void setOnClickReactionLabelListener(OnMessageActionListener l) {
        onClickReactionLabelListener = l;
    }

    public void setOnClickPhoneNumberListener(OnMessageActionListener l) {
        onClickPhoneNumberListener = l;
    }
}
