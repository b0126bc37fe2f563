/*
 * Pairs card text with an optional click handler and an optional source entry.
 */
package com.qualetra.onechartpatient.scenes.home.models

import android.view.View

data class CallToActonCard(var title: String, var subTitle: String, var clickListener: View.OnClickListener? = null, var ctaFirebaseData: CallToActionFirebaseResponse.CTA? = null)
