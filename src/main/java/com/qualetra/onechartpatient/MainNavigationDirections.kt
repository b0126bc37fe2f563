package com.qualetra.onechartpatient

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The main navigation graph's global actions (written by hand: the build has no Safe Args).
 */
class MainNavigationDirections private constructor() {
    companion object {
        /**
         * The action id must exist in the navigation graph, or navigate() throws at runtime.
         */
        fun actionLoginFragmentToBottomNavigationFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_loginFragment_to_bottomNavigationFragment)
    }
}
