package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The device's biometric prompt for biometric login.
 */
public final class BiometricUtils {

    /** The outcome of a biometric prompt. */
    public interface IOnBiometricLogin {
        void onSuccess();

        void onCancel();

        /** The device refuses further tries (too many failures). */
        void onMaxAttempts();
    }

    private BiometricUtils() {
    }

    public static boolean isBiometricAvailable(Context context) {
        return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static void showBiometricPrompt(Fragment fragment, String title, IOnBiometricLogin callback) {
        // Callbacks run on the main executor, so they may touch views.
        new BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), new Callback(callback))
                .authenticate(promptInfo(title, fragment.requireContext()));
    }

    public static void showBiometricPrompt(FragmentActivity activity, String title, IOnBiometricLogin callback) {
        new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new Callback(callback))
                .authenticate(promptInfo(title, activity));
    }

    private static BiometricPrompt.PromptInfo promptInfo(String title, Context context) {
        // The cancel button is required, because the library's builder refuses a prompt with no
        // negative text unless device credentials are allowed.
        return new BiometricPrompt.PromptInfo.Builder().setTitle(title)
                .setNegativeButtonText(context.getString(android.R.string.cancel)).build();
    }

    /**
     * Only success and errors are passed on. A single unrecognised try reaches no callback here,
     * and the prompt stays open.
     */
    private static final class Callback extends BiometricPrompt.AuthenticationCallback {
        private final IOnBiometricLogin login;

        Callback(IOnBiometricLogin login) {
            this.login = login;
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            login.onSuccess();
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // Both temporary and permanent lockouts count as too many tries. Every other error,
            // the cancel button included, is reported as a cancel.
            if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                login.onMaxAttempts();
            } else {
                login.onCancel();
            }
        }
    }
}
