/*
 * Exposes the global login-to-bottom-navigation action under this fragment's directions; the
 * private constructor leaves only the companion function usable.
 */
package com.qualetra.onechartpatient.scenes.proxy.fragments

import androidx.navigation.NavDirections

import com.qualetra.onechartpatient.MainNavigationDirections

class UserListFragmentDirections private constructor() {
    companion object {
        fun actionLoginFragmentToBottomNavigationFragment(
        ): NavDirections =
            MainNavigationDirections.actionLoginFragmentToBottomNavigationFragment()
    }
}
