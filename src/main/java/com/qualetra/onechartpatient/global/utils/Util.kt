/*
 * Two stateless UI helpers: one shows a long toast and one closes the soft keyboard.
 */
package com.qualetra.onechartpatient.global.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

class Util {
    companion object {
        /**
         * A null context or message shows nothing.
         */
        fun showMessage(context: Context?, message: String?) {
            if (context != null && message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Asks the input method manager to hide the keyboard for the window the view belongs to,
         * found by its window token. Flags 0 sets no condition on hiding.
         */
        fun hideKeyboard(view: View, context: Context) {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
