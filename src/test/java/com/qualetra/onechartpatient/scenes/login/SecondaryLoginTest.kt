/*
 * Checks signing back in with a four-digit passcode or with biometrics after a password sign-in
 * has set them up. signInAndSetUp() signs in, runs the library's new-passcode screen with the
 * verified password, runs any extra setup, then logs out and closes. Each test's launch()
 * therefore starts signed out, with the device already added.
 */
package com.qualetra.onechartpatient.scenes.login

import android.view.View
import android.widget.EditText
import androidx.biometric.BiometricPrompt
import com.qualetra.onechartpatient.AppTest
import com.qualetra.onechartpatient.R
import com.qualetra.onechartpatient.global.fragments.BottomNavigationFragment
import epic.mychart.android.library.LibraryTestSupport
import epic.mychart.android.library.passcode.PasscodeSettingActivity
import epic.mychart.android.library.api.authentication.WPAPIAuthentication
import epic.mychart.android.library.utilities.DeviceStateUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SecondaryLoginTest : AppTest() {
    /**
     * Signs in and, as the account settings do with the password just verified, sets a passcode
     * (which adds this device for sign-in); then signs out.
     */
    private fun signInAndSetUp(more: () -> Unit = {}) {
        signIn()
        val setting = Robolectric.buildActivity(PasscodeSettingActivity::class.java, PasscodeSettingActivity.makeIntent(activity,
            PasscodeSettingActivity.PasscodeSettingType.NEW, LibraryTestSupport.PASSWORD)).setup().get()
        val entry = setting.findViewById<EditText>(epic.mychart.android.library.R.id.wp_passcode_entry)
        entry.setText("1234")
        // The same code is set twice on one field, and the setup counts as saved only when the
        // screen finishes.
        entry.setText("1234")
        waitFor("the passcode saved") { setting.isFinishing }
        // Extra setup runs while still signed in, before logout.
        more()
        WPAPIAuthentication.logout(activity)
        close()
    }

    @Test
    fun signsInWithTheFourDigitPasscode() {
        signInAndSetUp()
        launch()
        assertEquals(View.VISIBLE, find<View>(R.id.passCodeBaseView).visibility)
        val pin = find<EditText>(R.id.editText_enter_mpin)
        pin.setText("9999")
        idle()
        // a wrong passcode empties the entry (the library gives no message for it)
        assertEquals("", pin.text.toString())
        pin.setText("1234")
        waitFor("the signed-in tabs") { screen() is BottomNavigationFragment }
    }

    @Test
    fun signsInWithBiometrics() {
        signInAndSetUp { DeviceStateUtil.enableBiometric(activity) }
        launch()
        // Answers the biometric prompt that should be showing, and the assert fails if none was
        // answered.
        assertTrue(BiometricPrompt.answerShownPrompt(true, 0))
        waitFor("the signed-in tabs") { screen() is BottomNavigationFragment }
    }
}
