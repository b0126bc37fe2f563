/*
 * Binds a call-to-action card from one of three row kinds: a plain feature, a find-care row or a
 * guest row. Each entry point picks the image, texts, click listener and header from its own model
 * and hands them to bind. bind sets every view on each call.
 */
package com.qualetra.onechartpatient.global.viewHolders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.models.Feature
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalCTAandLabelRows
import com.qualetra.onechartpatient.scenes.findcare.models.UniversalGuestCTAandLabelRows

/**
 * A call-to-action card: an optional header above an icon, a title and a subtitle; a tap runs the
 * feature.
 */
class UniversalCallToActionViewHolder(private val ctaView: View, val parent: ViewGroup) :
    RecyclerView.ViewHolder(ctaView) {

    fun buildCTA(feature: Feature, context: Context, header: String? = null) {
        bind(header, feature._image, feature.title, feature.subTitle, feature._onClickListener)
    }

    fun buildFindImmediateCareCTA(row: UniversalCTAandLabelRows) {
        // A row without a feature returns before bind, leaving the views as they were.
        val feature = row.feature?.feature ?: return
        bind(row.feature?.headerTitle, feature._image, feature.title, feature.subTitle, feature._onClickListener)
    }

    fun buildGuestUserCTA(row: UniversalGuestCTAandLabelRows) {
        val guestFeature = row.guestFeature?.guestFeature ?: return
        // Guest cards have no header, so bind hides it.
        bind(null, guestFeature._image, guestFeature.title, guestFeature.subTitle, guestFeature._onClickListener)
    }

    private fun bind(header: String?, image: Int, title: String, subTitle: String, onClick: View.OnClickListener) {
        val headerView = ctaView.findViewById<TextView>(R.id.ctaHeaderTextView)
        headerView.text = header
        // A null or empty header is hidden rather than shown as a blank line.
        headerView.visibility = if (header.isNullOrEmpty()) View.GONE else View.VISIBLE
        ctaView.findViewById<ImageView>(R.id.ctaImageView).setImageResource(image)
        ctaView.findViewById<TextView>(R.id.ctaTitleTextView).text = title
        ctaView.findViewById<TextView>(R.id.ctaSubtitleTextView).text = subTitle
        ctaView.setOnClickListener(onClick)
    }
}
