package com.qualetra.onechartpatient.scenes.login.models

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.widget.Button

import androidx.swiperefreshlayout.widget.CircularProgressDrawable

/**
 * A small white spinner sized to the button's text, for use as a text span: each animation frame
 * redraws the button.
 */
class LoginCircularProgressDrawable(context: Context, button: Button) : CircularProgressDrawable(context) {
    // Drawables hold their callback weakly, so this one is kept here.
    private val redraw = object : Drawable.Callback {
        // The spinner is drawn inside the button's text, so each frame redraws the whole button.
        override fun invalidateDrawable(who: Drawable) {
            button.invalidate()
        }

        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
            button.scheduleDrawable(who, what, `when`)
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
            button.unscheduleDrawable(who, what)
        }
    }

    init {
        setStyle(DEFAULT)
        setColorSchemeColors(Color.WHITE)
        // The size comes from the text size in pixels. For example, 48 px gives a radius of 16, a
        // stroke of 6 and 48 by 48 bounds.
        val size = button.textSize.toInt()
        centerRadius = size / 3f
        strokeWidth = size / 8f
        setBounds(0, 0, size, size)
        callback = redraw
    }
}
