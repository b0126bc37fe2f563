/*
 * Signs in through the shared test base, then checks that Home is the first tab and that opening
 * the find-doctor tab yields its fragment.
 */
package com.qualetra.onechartpatient

import com.qualetra.onechartpatient.scenes.findcare.fragments.FindDoctorFragment
import com.qualetra.onechartpatient.scenes.home.fragments.HomeFragment
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginScreenTest : AppTest() {
    @Test
    fun signsIn() {
        signIn()
        assertTrue(tab() is HomeFragment)
        assertTrue(openTab(R.id.finddoctorFragment) is FindDoctorFragment)
    }
}
