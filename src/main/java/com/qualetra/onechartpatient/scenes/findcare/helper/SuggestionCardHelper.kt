/*
 * Builds the suggestions section: a HEADER row given the literal text "Suggestions", and a
 * SUGGESTION row holding the list, with null in the second constructor slot.
 */
package com.qualetra.onechartpatient.scenes.findcare.helper

import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRow
import com.qualetra.onechartpatient.scenes.findcare.models.FindCareRowType
import com.qualetra.onechartpatient.scenes.findcare.models.SuggestionRow

class SuggestionCardHelper {

    companion object {
        fun suggestionHeaderRow(): FindCareRow = FindCareRow(FindCareRowType.HEADER, "Suggestions")
        fun suggestionListRow(suggestionRow:List<SuggestionRow>): FindCareRow = FindCareRow(FindCareRowType.SUGGESTION,null,suggestionRow)
    }
}
