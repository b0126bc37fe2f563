/*
 * LinearLayout subclass that adds no behaviour and has only a Context constructor.
 */
package com.qualetra.onechartpatient.scenes.login.views

import android.content.Context
import android.widget.LinearLayout

class PassCodeLinearLayout(context : Context) : LinearLayout(context)
