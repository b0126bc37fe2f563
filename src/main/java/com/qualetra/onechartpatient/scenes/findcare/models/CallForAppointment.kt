/*
 * Mutable data holder for two side-by-side actions, each with its own label, optional click
 * listener, visibility flag and integer icon.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.view.View

data class CallForAppointment(
        var rightLabel: String,
        var rightClick: View.OnClickListener? = null,
        var rightVisible: Boolean,
        var rightIcon: Int,
        var leftLabel: String,
        var leftClick: View.OnClickListener? = null,
        var leftVisible: Boolean,
        var leftIcon: Int)
