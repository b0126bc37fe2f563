/*
 * Holds one suggestion row: optional title, click listener and tab-selection listener, plus a
 * boolean flag that must always be given.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.view.View
import com.google.android.material.tabs.TabLayout

data class SuggestionRow(var title: String? = null,
                         var clickListener: View.OnClickListener? = null,
                         val objects: TabLayout.OnTabSelectedListener? = null,
                         var flag: Boolean)
