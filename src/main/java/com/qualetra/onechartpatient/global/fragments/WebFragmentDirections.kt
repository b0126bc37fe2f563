/*
 * Holds WebFragment's navigation actions. The private constructor blocks instances, leaving the
 * companion function that forwards to the shared MainNavigationDirections action.
 */
package com.qualetra.onechartpatient.global.fragments

import androidx.navigation.NavDirections

import com.qualetra.onechartpatient.MainNavigationDirections

class WebFragmentDirections private constructor() {
  companion object {
    fun actionLoginFragmentToBottomNavigationFragment(): NavDirections =
        MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()
  }
}
