/*
 * Hosts the tab screen shown after login. On creation it hides the keyboard, and on each resume it
 * refreshes dataViewModel. Once its view exists, it either redirects an unauthenticated user to
 * login or binds the tab bar to the nested host fragment's controller.
 */
package com.qualetra.onechartpatient.global.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualetra.onechartpatient.R

import epic.mychart.android.library.api.user.WPAPIUserManager

class BottomNavigationFragment : DefaultFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideKeyboard(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bottom_navigation, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so data refreshes whenever the tabs reappear,
        // not only on first display.
        dataViewModel.update()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before the bottom navigation setup, so an unauthenticated user is sent to the login
        // screen on every view creation, and gets no tabs.
        if (WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED) {
            findNavController().navigate(R.id.loginFragment)
            return
        }

        // Set up the bottom navigation view
        val bottomNavigationView = requireView().findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Looks up the inner host inside this layout by activity and id, not the controller that
        // owns this fragment and handled the login redirect.
        val navController = Navigation.findNavController(requireActivity(), R.id.bottomNavigationHostFragment)
        bottomNavigationView.setupWithNavController(navController)
    }
}
