/*
 * Fills an error row in a RecyclerView list: it writes the query into the name field and picks one
 * of two description strings from the flag.
 */
package com.qualetra.onechartpatient.global.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.QualeTraApplication

class ErrorViewHolder(private val errorHolder: View) : RecyclerView.ViewHolder(errorHolder) {

    fun build(queryString: String, flag: Boolean) {
        val nameTextView = errorHolder.findViewById<TextView>(R.id.txtErrorName)
        // The query is shown with one leading space, so "fever" becomes " fever".
        nameTextView.text = " $queryString"

        // True shows R.string.did and false shows R.string.didlocation, so the description is
        // always set.
        if (flag) {
            val textDescription = errorHolder.findViewById<TextView>(R.id.textDescription)
            textDescription.text = QualeTraApplication.applicationContext().getString(R.string.did)
        } else if (!flag) {
            val textDescription = errorHolder.findViewById<TextView>(R.id.textDescription)
            textDescription.text = QualeTraApplication.applicationContext().getString(R.string.didlocation)
        }

    }
}
