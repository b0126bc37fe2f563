/*
 * Turns suggested search terms into SuggestionRow items, one per term in array order. Each row's
 * click handler finds the enclosing FindCareFragment from the tapped view and writes the term into
 * its searchBar.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.view.View
import android.widget.SearchView

import androidx.fragment.app.findFragment

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.scenes.findcare.fragments.FindCareFragment

data class SuggestionList(
    var response: Array<String>
) {
    var suggestionRow: MutableList<SuggestionRow>? = mutableListOf()

    /**
     * One row per suggested term; a tap puts the term in the search bar, which searches for it.
     */
    init {
        response.forEach { term ->
            suggestionRow?.add(SuggestionRow(term, View.OnClickListener { view ->
                view.findFragment<FindCareFragment>().requireView()
                    .findViewById<SearchView>(R.id.searchBar).setQuery(term, false)
            }, flag = false))
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SuggestionList

        // contentEquals compares the arrays element by element, whereas the generated data class
        // equality would compare only the array references.
        if (!response.contentEquals(other.response)) return false
        if (suggestionRow != other.suggestionRow) return false

        return true
    }

    override fun hashCode(): Int {
        // contentHashCode keeps the hash consistent with equals for arrays of equal content, and
        // suggestionRow is then mixed in with the usual multiplier of 31.
        var result = response.contentHashCode()
        result = 31 * result + (suggestionRow?.hashCode() ?: 0)
        return result
    }
}
