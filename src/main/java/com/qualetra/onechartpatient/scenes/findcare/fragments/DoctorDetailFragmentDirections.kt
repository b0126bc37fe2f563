/*
 * Supplies the navigation actions from the doctor detail screen: a local action to find-doctor,
 * and the login-to-bottom-navigation action taken from MainNavigationDirections.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.qualetra.onechartpatient.MainNavigationDirections
import com.qualetra.onechartpatient.R

/**
 * The private constructor leaves the companion functions as the only entry point.
 */
class DoctorDetailFragmentDirections private constructor() {
  companion object {
    fun actionLoginFragmentToBottomNavigationFragment():
        NavDirections =
        MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()

    fun actionDoctorDetailfragmentToFinddoctorFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_doctor_detailfragment_to_finddoctorFragment)
  }
}
