/*
 * Gives this screen the shared login-to-bottom-navigation action from MainNavigationDirections;
 * only the companion function is usable.
 */
package com.qualetra.onechartpatient.scenes.guest.fragments

import androidx.navigation.NavDirections
import com.qualetra.onechartpatient.MainNavigationDirections

class GuestAccessFragmentDirections private constructor() {
    companion object {
        fun actionLoginFragmentToBottomNavigationFragment(): NavDirections =
            MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()
    }
}
