/*
 * Mutable holder for one button; with all defaults it has no title, image or listener and is
 * hidden.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

import android.view.View

data class DoctorDetailCardButton(var title: String? = null,
                                  var image: Int? = null,
                                  var isVisible: Boolean = false,
                                  var clickListener: View.OnClickListener? = null)
