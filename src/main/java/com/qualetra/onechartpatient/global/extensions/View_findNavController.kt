/*
 * Resolves the main host fragment's NavController from any view by walking its context wrappers to
 * the hosting activity.
 */
package com.qualetra.onechartpatient.global.extensions

import android.app.Activity
import android.content.ContextWrapper
import android.view.View

import androidx.navigation.NavController
import androidx.navigation.findNavController

import com.qualetra.onechartpatient.R

val View.findNavController: NavController?
get() {
    var context = context
    // Ends when a base context is not a ContextWrapper, giving null.
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context.findNavController(R.id.mainNavHostFragment)
        }
        context = context.baseContext
    }
    return null
}
