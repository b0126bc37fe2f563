/*
 * Produces the find-care list row that holds a pair of action buttons: a Directions button with a
 * location icon and a call button with a phone icon, with both texts read from string resources
 * through the application context. callForAppointmentRow wraps the CallForAppointment built by
 * actionButtonRow into a CALL_APPOINTMENT row.
 */
package com.qualetra.onechartpatient.scenes.findcare.helper

import android.view.View

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.QualeTraApplication
import com.qualetra.onechartpatient.scenes.findcare.models.CallForAppointment
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType

class ActionButtonHelper {

    companion object {
        /**
         * Builds a CALL_APPOINTMENT row that carries only the Directions/Call button pair; a null
         * listener leaves that button disabled.
         */
        fun callForAppointmentRow(rightActionListener: View.OnClickListener?, leftActionListener: View.OnClickListener?, leftActionButtonTitle: String): FindCareRow {
            val row = FindCareRow(FindCareRowType.CALL_APPOINTMENT)
            row.callAppointment = actionButtonRow(rightActionListener, leftActionListener, leftActionButtonTitle)
            return row
        }

        private fun actionButtonRow(rightActionListener: View.OnClickListener?, leftActionListener: View.OnClickListener?, leftActionButtonTitle: String): CallForAppointment {
            // The arguments are positional: the Directions text, its listener, its enabled flag
            // and its icon, then the same four for the call button.
            return CallForAppointment(
                    QualeTraApplication.applicationContext().getString(R.string.Directions),
                    rightActionListener,
                    rightActionListener != null,
                    R.drawable.ic_location,
                    if (leftActionButtonTitle == QualeTraApplication.applicationContext().getString(R.string.CallForAppointment)) leftActionButtonTitle else QualeTraApplication.applicationContext().getString(R.string.Call),
                    leftActionListener,
                    leftActionListener != null,
                    R.drawable.ic_call)
        }
    }
}
