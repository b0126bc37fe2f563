/*
 * Builds a TAB_CARD row whose tabLayout is the given suggestion list as passed, so the tabs reuse
 * the SuggestionRow model.
 */
package com.qualetra.onechartpatient.scenes.findcare.helper

import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType
import com.qualetra.onechartpatient.scenes.findcare.models.SuggestionRow

class TabHelper {

    companion object {
        fun tabRow(suggestionRow:List<SuggestionRow>): FindCareRow {
            val row = FindCareRow(FindCareRowType.TAB_CARD)
            row.tabLayout = suggestionRow
            return row
        }
    }
}
