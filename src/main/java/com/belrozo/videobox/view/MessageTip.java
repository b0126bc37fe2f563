package com.belrozo.videobox.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import us.zoom.androidlib.utils.ZmUIUtils;

/**
 * A short tip over the meeting screen: a message with an icon before it.
 */
public class MessageTip extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_ICON = "icon";

    public static void show(Context context, FragmentManager fragmentManager, String tag, int messageRes, int iconRes) {
        MessageTip tip = new MessageTip();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageRes);
        args.putInt(ARG_ICON, iconRes);
        tip.setArguments(args);
        tip.show(fragmentManager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        TextView text = new TextView(context);
        int padding = ZmUIUtils.dip2px(context, 16);
        text.setPadding(padding, padding, padding, padding);
        text.setCompoundDrawablePadding(padding / 2);
        text.setText(requireArguments().getInt(ARG_MESSAGE));
        text.setCompoundDrawablesWithIntrinsicBounds(requireArguments().getInt(ARG_ICON), 0, 0, 0);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(text);
        return dialog;
    }
}
