/*
 * Supplies navigation directions out of the login screen: one action-only direction built from a
 * resource id, and one taken from MainNavigationDirections.
 */
package com.qualetra.onechartpatient.scenes.login.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.qualetra.onechartpatient.MainNavigationDirections
import com.qualetra.onechartpatient.R

/**
 * The private constructor makes the companion factories the only way in.
 */
class LoginFragmentDirections private constructor() {
    companion object {
        fun actionLoginFragmentToGuestAccessFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_loginFragment_to_guestAccessFragment)
        fun actionLoginFragmentToBottomNavigationFragment(): NavDirections = MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()
    }
}
