/*
 * Holds RatingWebFragment's navigation actions. The private constructor leaves only the companion
 * function, which returns the shared action from MainNavigationDirections.
 */
package com.qualetra.onechartpatient.global.fragments

import androidx.navigation.NavDirections

import com.qualetra.onechartpatient.MainNavigationDirections

class RatingWebFragmentDirections private constructor() {
  companion object {
    fun actionLoginFragmentToBottomNavigationFragment(): NavDirections =
        MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()
  }
}
