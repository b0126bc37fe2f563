/*
 * Creates toasts without showing them; callers still have to call show().
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.R;

public class ToastUtil {

    private ToastUtil() {
    }

    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * Error toasts use the same Toast.makeText call as plain ones, so they look the same.
     */
    public static Toast makeErrorText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeErrorText(Context context, @StringRes int textId, int duration) {
        return makeErrorText(context, context.getString(textId), duration);
    }

    /**
     * Text comes from the generic server-error string resource.
     */
    public static Toast makeGenericServerErrorText(Context context, int duration) {
        return makeErrorText(context, R.string.wp_generic_servererror, duration);
    }
}
