/*
 * Fills the directions card for a location from the row's directionDetail, with one section for
 * the direction text and one for the address. Each section is hidden when its string is null or
 * blank, and is otherwise rendered as HTML. A shown address also makes the whole card a tap target
 * that opens the address in a map through SendTo.
 */
package com.qualetra.onechartpatient.scenes.findcare.viewHolders

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.models.SendTo
import com.qualetra.onechartpatient.scenes.findcare.models.FindDoctorDetailRow

class LocationDetailDirectionViewHolder(private val cardView: View, var parent: ViewGroup) : RecyclerView.ViewHolder(cardView) {

    fun build(row: FindDoctorDetailRow, context: Context) {
        row.directionDetail?.let {
            val directionText = it.direction
            bindDirectionText(directionText, cardView.findViewById<TextView>(R.id.locationdetail_direction_txt1))
            val addressText = it.address
            bindAddressText(addressText, cardView.findViewById<TextView>(R.id.locationdetail_direction_txt2))
        }
    }

    private fun bindDirectionText(directionText: String?, textView: TextView)
    {
        if(directionText.isNullOrBlank())
        {
            val directionViewLayout = cardView.findViewById<LinearLayout>(R.id.location_direction_layout)
            directionViewLayout.visibility = View.GONE
            return
        }

        // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the one-argument
        // form. The text is trimmed before parsing and the result is trimmed again after, which
        // drops whitespace that the conversion leaves at either end.
        val sourceText = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(directionText.trim(), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(directionText.trim())
        }

        textView.text = sourceText.trim()
    }

    private fun bindAddressText(addressText: String?, textView: TextView)
    {
        if(addressText.isNullOrBlank())
        {
            val directionViewLayout = cardView.findViewById<LinearLayout>(R.id.location_direction_address_layout)
            directionViewLayout.visibility = View.GONE
        }
        else
        {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.text = Html.fromHtml(addressText, Html.FROM_HTML_MODE_LEGACY)
            } else {
                textView.text = Html.fromHtml(addressText)
            }
            // The listener is set on the whole card rather than on the address text. It passes the
            // raw address string, not the HTML-rendered one.
            cardView.setOnClickListener {
                showLocationOnMap(addressText)
            }
        }
    }

    private fun showLocationOnMap(address: String)
    {
        SendTo.locationMap(address)
    }
}
