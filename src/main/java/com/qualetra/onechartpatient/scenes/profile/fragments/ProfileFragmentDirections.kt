/*
 * Supplies the profile screen's navigation actions. One goes to the bottom navigation screen by
 * its own action id; the other reuses the shared login action from MainNavigationDirections.
 */
package com.qualetra.onechartpatient.scenes.profile.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.qualetra.onechartpatient.MainNavigationDirections
import com.qualetra.onechartpatient.R

class ProfileFragmentDirections private constructor() {
    companion object {
        fun actionProfileFragmentToBottomNavigationFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_profileFragment_to_bottomNavigationFragment)
        fun actionLoginFragmentToBottomNavigationFragment(): NavDirections = MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()
    }
}
