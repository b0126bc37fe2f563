/*
 * Builds AlertDialogFragments. The title, message and button colour are kept in the fragment
 * arguments, while the button texts and listeners are plain fields set through chained add calls
 * before the dialog is created. The colour comes from the theme's LINK_COLOR, and 0 means no
 * colour is applied. onCreateDialog reads everything back and tints the buttons once the dialog
 * shows.
 */
package com.brivitra.patientengagement.core.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;

/**
 * Alerts in the organization's colours.
 */
public class AlertUtil {

    private AlertUtil() {
    }

    public static AlertDialogFragment makeAlertFragment(Context context, IPETheme theme, String title, String message, boolean cancelable) {
        // A null theme gives 0, which onCreateDialog treats as leaving the buttons in their
        // default colour.
        int buttonColor = theme == null ? 0 : theme.getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR);
        return AlertDialogFragment.newInstance(title, message, cancelable, buttonColor);
    }

    public static AlertDialogFragment makeAlertFragment(Context context, OrganizationContext organizationContext, String title, String message, boolean cancelable) {
        // A null organization context or a null organization both reach the theme overload with a
        // null theme.
        IPETheme theme = organizationContext == null || organizationContext.getOrganization() == null ? null : organizationContext.getOrganization().getTheme();
        return makeAlertFragment(context, theme, title, message, cancelable);
    }

    /**
     * An alert with up to one positive and one negative button. The buttons' listeners are kept
     * by the instance, so an alert recreated by the system shows without them.
     */
    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Argument keys; values stored under them survive fragment recreation, unlike the fields
         * below.
         */
        private static final String KEY_TITLE = "AlertDialogFragment.KEY_TITLE";
        private static final String KEY_MESSAGE = "AlertDialogFragment.KEY_MESSAGE";
        private static final String KEY_BUTTON_COLOR = "AlertDialogFragment.KEY_BUTTON_COLOR";

        /**
         * A null text means that button is not added; a null listener still gives a button, which
         * just closes the dialog.
         */
        private String _positiveText;
        private String _negativeText;
        private DialogInterface.OnClickListener _positiveListener;
        private DialogInterface.OnClickListener _negativeListener;

        static AlertDialogFragment newInstance(String title, String message, boolean cancelable, int buttonColor) {
            AlertDialogFragment fragment = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString(KEY_TITLE, title);
            args.putString(KEY_MESSAGE, message);
            args.putInt(KEY_BUTTON_COLOR, buttonColor);
            fragment.setArguments(args);
            // Set on the fragment, which applies it to the dialog it creates.
            fragment.setCancelable(cancelable);
            return fragment;
        }

        /**
         * A second call replaces the earlier text and listener, so there is at most one positive
         * button.
         */
        public AlertDialogFragment addPositiveButton(String text, DialogInterface.OnClickListener listener) {
            _positiveText = text;
            _positiveListener = listener;
            return this;
        }

        public AlertDialogFragment addNegativeButton(String text, DialogInterface.OnClickListener listener) {
            _negativeText = text;
            _negativeListener = listener;
            return this;
        }

        public AlertDialogFragment addOKButton(Context context, DialogInterface.OnClickListener listener) {
            return addPositiveButton(context.getString(R.string.wp_generic_ok), listener);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // requireArguments throws when the fragment was not built through newInstance.
            Bundle args = requireArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle(args.getString(KEY_TITLE))
                    .setMessage(args.getString(KEY_MESSAGE));
            if (_positiveText != null) {
                builder.setPositiveButton(_positiveText, _positiveListener);
            }
            if (_negativeText != null) {
                builder.setNegativeButton(_negativeText, _negativeListener);
            }
            final AlertDialog dialog = builder.create();
            // getInt gives 0 for a missing key, the same value that means no colour.
            final int buttonColor = args.getInt(KEY_BUTTON_COLOR);
            if (buttonColor != 0) {
                // The dialog's buttons exist only once it is shown, so the tinting waits for the
                // show listener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                            Button button = dialog.getButton(which);
                            // getButton returns null for a button that was not added.
                            if (button != null) {
                                button.setTextColor(buttonColor);
                            }
                        }
                    }
                });
            }
            return dialog;
        }
    }
}
