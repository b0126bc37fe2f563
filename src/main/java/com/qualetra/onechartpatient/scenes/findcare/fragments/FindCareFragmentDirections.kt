/*
 * Supplies one action from find-care to find-doctor as argument-free NavDirections; only the
 * companion function is usable.
 */
package com.qualetra.onechartpatient.scenes.findcare.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.qualetra.onechartpatient.R

class FindCareFragmentDirections private constructor() {
  companion object {
    fun actionFindcareFragmentToFinddoctorFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_findcareFragment_to_finddoctorFragment)
  }
}
