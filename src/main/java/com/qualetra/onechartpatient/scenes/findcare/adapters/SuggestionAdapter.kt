/*
 * Lists search suggestions and bolds the query inside every title that contains it, ignoring case.
 * Each row gets the click listener carried by its own SuggestionRow. The adapter only passes the
 * row and the shared query to the holder's setup.
 */
package com.qualetra.onechartpatient.scenes.findcare.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.utils.TextHandling
import com.qualetra.onechartpatient.scenes.findcare.models.SuggestionRow

class SuggestionAdapter(
        private var suggestionList: List<SuggestionRow>?,
        private val queryString: String?,
) : RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {

        val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.item_universal_suggestion_card, parent, false
        )

        return SuggestionViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // If the suggestion list is null, this throws instead of returning 0.
        return suggestionList?.size!!
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        holder.setup(suggestionList?.get(position), queryString)
    }

    class SuggestionViewHolder(private val suggestionTextHolder: View) : RecyclerView.ViewHolder(suggestionTextHolder) {
        fun setup(suggestionRow: SuggestionRow?, queryString: String?) {
            // A null row or a null title shows as the text "null".
            var headerText: CharSequence = suggestionRow?.title.toString()
            // With a null query, setup sets neither the text nor the listener, so a recycled view
            // keeps what it showed before.
            if (null != queryString) {
                // For example, the title "Cardiology" with the query "card" matches and goes
                // through TextHandling.boldText. The query "xyz" leaves the plain title.
                if (suggestionRow?.title?.contains(queryString, ignoreCase = true) == true) {
                    headerText = TextHandling.boldText(headerText, queryString)
                }
                val tv = suggestionTextHolder.findViewById<TextView>(R.id.suggestionHeader)
                tv.text = headerText
                // The listener comes from the row itself, so every suggestion decides its own tap
                // action.
                suggestionTextHolder.setOnClickListener(suggestionRow?.clickListener)
            }
        }
    }

}
