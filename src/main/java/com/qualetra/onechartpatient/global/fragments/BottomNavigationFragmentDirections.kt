/*
 * Supplies the navigation directions available from the tab screen; the private constructor leaves
 * only the companion's factory methods for callers.
 */
package com.qualetra.onechartpatient.global.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.qualetra.onechartpatient.MainNavigationDirections
import com.qualetra.onechartpatient.R

class BottomNavigationFragmentDirections private constructor() {

    companion object {

        /**
         * Delegates to the graph-wide action instead of building its own.
         */
        fun actionLoginFragmentToBottomNavigationFragment(): NavDirections =
            MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()

        fun actionBottomNavigationFragmentToUserListFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_bottomNavigationFragment_to_userListFragment)
    }
}
