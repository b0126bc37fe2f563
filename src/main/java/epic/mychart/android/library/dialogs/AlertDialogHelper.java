/*
 * Builds and shows platform AlertDialogs: one-button alerts and two-button confirmations, with
 * listeners wired to the buttons and to dismissal. The int overloads take string resource ids. The
 * id form of showConfirmation resolves all four ids to text and passes on to the String form,
 * where every confirmation path ends. Button answers run through DialogActionListener's default
 * chains, so an implementer overrides just one name per button.
 */
package epic.mychart.android.library.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The library's simple alerts and confirmations.
 */
public final class AlertDialogHelper {

    /**
     * The answer to a confirmation. Screens name the handlers in one of three ways; each name
     * hands on to the next one, so a screen overrides the names it uses.
     */
    public interface DialogActionListener {
        /**
         * The positive chain runs onPositiveButtonClicked, then onPositiveButton, then
         * onPositiveClick, which does nothing by default. Overriding a higher name cuts off the
         * lower ones unless it calls them.
         */
        default void onPositiveButtonClicked(DialogInterface dialog, int which) {
            onPositiveButton(dialog, which);
        }

        default void onPositiveButton(DialogInterface dialog, int which) {
            onPositiveClick(dialog, which);
        }

        default void onPositiveClick(DialogInterface dialog, int which) {
        }

        /**
         * The negative chain works the same way: onNegativeButtonClicked, then onNegativeButton,
         * then onNegativeClick, which does nothing by default.
         */
        default void onNegativeButtonClicked(DialogInterface dialog, int which) {
            onNegativeButton(dialog, which);
        }

        default void onNegativeButton(DialogInterface dialog, int which) {
            onNegativeClick(dialog, which);
        }

        default void onNegativeClick(DialogInterface dialog, int which) {
        }

        /**
         * This also runs after either button, because a button click dismisses the dialog.
         */
        default void onDismiss(DialogInterface dialog) {
        }
    }

    /** The answer to an alert with one button. */
    public interface AlertDialogListener {
        void onButtonClicked(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    /** The answer to an alert with one button that is also told when it closes. */
    public interface AlertActionListener {
        void onPositiveButtonClicked(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    private AlertDialogHelper() {
    }

    /** An alert; 0 leaves out the title, or gives the OK button. */
    public static void showAlert(Context context, int title, int message, int button, final AlertActionListener listener) {
        // For example, button 0 becomes android.R.string.ok, and title 0 skips setTitle. A null
        // listener throws NullPointerException here, when the method references are made.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(button == 0 ? android.R.string.ok : button, listener::onPositiveButtonClicked)
                .setOnDismissListener(listener::onDismiss);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public static void showAlert(Activity activity, int title, int message, int yes, int no, DialogActionListener listener) {
        // The same as showConfirmation with ids; the activity serves only as the context.
        showConfirmation(activity, title, message, yes, no, listener);
    }

    public static void showDialog(Context context, String title, String message, String yes, String no, DialogActionListener listener) {
        showConfirmation(context, title, message, yes, no, listener);
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showAlert(Activity activity, int message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showTitledAlert(Context context, int title, int message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showMessage(Context context, String title, String message) {
        // Unlike the int form of showAlert, this takes ready text and has no listener.
        showAlert(context, title, message);
    }

    public static void showMessage(Context context, String message) {
        // Passes a null title for a message shown without one.
        showAlert(context, null, message);
    }

    public static void showAlertWithListener(Context context, String title, String message, String button, final AlertDialogListener listener) {
        // A null button text falls back to the platform's OK string; title 0 is not an option here
        // because the title is text.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button == null ? context.getString(android.R.string.ok) : button, listener::onButtonClicked)
                .setOnDismissListener(listener::onDismiss)
                .show();
    }

    public static void showConfirmation(Context context, int title, int message, int yes, int no, DialogActionListener listener) {
        // Each id goes through getString, so 0 cannot stand for "none" here as it does in
        // showAlert; getString(0) throws Resources.NotFoundException.
        showConfirmation(context, context.getString(title), context.getString(message), context.getString(yes), context.getString(no), listener);
    }

    public static void showConfirmation(Context context, String title, String message, String yes, String no, final DialogActionListener listener) {
        // Both buttons and dismissal go to the same listener, so a null listener throws
        // NullPointerException when the method references are made.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(yes, listener::onPositiveButtonClicked)
                .setNegativeButton(no, listener::onNegativeButtonClicked)
                .setOnDismissListener(listener::onDismiss)
                .show();
    }
}
