package com.qualetra.onechartpatient.scenes.findcare.models

import android.view.View
import java.io.Serializable

/**
 * One filter chip, which can hold its own list of child chips in listPills. Subtitle defaults to 0
 * rather than null, so a missing value reads as 0.
 */
data class FilterButton (
    var title: String ?= null,
    var subtitle: Int?= 0,
    var image: Int?= null,
    var isImageVisible: Boolean = false,
    var type: String = "",
    var isSelected: Boolean = false,
    var listPills: MutableList<FilterButton>? = null,
    // Not saved with the button (a nav argument): a listener is not Serializable.
    @Transient var clickListener: View.OnClickListener? = null
) : Serializable
