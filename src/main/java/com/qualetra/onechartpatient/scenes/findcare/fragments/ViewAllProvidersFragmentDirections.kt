/*
 * Supplies the navigation actions available from the view-all-providers screen: one to the
 * find-doctor destination with no arguments, and the main graph's login-to-bottom-navigation
 * action passed through unchanged.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.qualetra.onechartpatient.MainNavigationDirections
import com.qualetra.onechartpatient.R

class ViewAllProvidersFragmentDirections private constructor() {
  companion object {
    fun actionViewallProviderfragmentToFinddoctorFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_viewall_providerfragment_to_finddoctorFragment)

    fun actionLoginFragmentToBottomNavigationFragment(): NavDirections =
        MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()
  }
}
