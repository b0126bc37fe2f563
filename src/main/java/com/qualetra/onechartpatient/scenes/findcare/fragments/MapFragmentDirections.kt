/*
 * Supplies the navigation actions available from the map screen: one to the find-doctor
 * destination with no arguments, and the main graph's login-to-bottom-navigation action passed
 * through unchanged.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.qualetra.onechartpatient.MainNavigationDirections
import com.qualetra.onechartpatient.R

class MapFragmentDirections private constructor() {
  companion object {
    fun actionMapFragmentToFinddoctorFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_map_fragment_to_finddoctorFragment)

    fun actionLoginFragmentToBottomNavigationFragment(): NavDirections =
        MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()
  }
}
