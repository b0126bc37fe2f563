/*
 * Creates the ERROR_HANDLING row, built from its row type alone.
 */
package com.qualetra.onechartpatient.scenes.findcare.helper

import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType

class ErrorHolderHelper {

    companion object {
        fun errorHandlingRow(): FindCareRow {
            return FindCareRow(FindCareRowType.ERROR_HANDLING)
        }
    }
}
