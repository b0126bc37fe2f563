package com.qualetra.onechartpatient.scenes.findcare.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.qualetra.onechartpatient.R

/**
 * Navigation actions leaving the find doctor screen; not meant to be instantiated.
 */
class FindDoctorFragmentDirections private constructor() {
  companion object {
    fun actionFinddoctorFragmentToFindcareFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_finddoctorFragment_to_findcareFragment)
  }
}
