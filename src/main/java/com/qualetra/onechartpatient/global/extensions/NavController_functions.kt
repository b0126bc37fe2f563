package com.qualetra.onechartpatient.global.extensions

import android.view.View

import androidx.navigation.NavController

/**
 * Function forms of the [findNavController] property: each resolves the main navigation host's
 * controller from the view's activity, or null when the view has none.
 */
fun getFindNavController(view: View): NavController? = view.findNavController

@JvmName("getFindNavControllerOf")
fun View.getFindNavController(): NavController? = findNavController

/**
 * Without parentheses, findNavController reads the property, so this function does not call
 * itself.
 */
fun View.findNavController(): NavController? = findNavController
