/*
 * Gives the home screen the shared login-to-bottom-navigation action from
 * MainNavigationDirections; only the companion function is usable.
 */
package com.qualetra.onechartpatient.scenes.home.fragments

import androidx.navigation.NavDirections
import com.qualetra.onechartpatient.MainNavigationDirections

class HomeFragmentDirections private constructor() {
    companion object {
        fun actionLoginFragmentToBottomNavigationFragment(): NavDirections =
            MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()
    }
}
