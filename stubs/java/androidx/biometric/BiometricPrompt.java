// Stand-in for androidx.biometric.BiometricPrompt: the device's biometric prompt. Nothing is
// shown on the JVM host; the prompt waits until the device's answer is given through
// answerShownPrompt (a test's finger on the sensor).
package androidx.biometric;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricPrompt {
    public static final int ERROR_LOCKOUT = 7;
    public static final int ERROR_USER_CANCELED = 10;
    public static final int ERROR_LOCKOUT_PERMANENT = 9;

    private static BiometricPrompt shown;

    private final Executor executor;
    private final AuthenticationCallback callback;

    public BiometricPrompt(Fragment fragment, Executor executor, AuthenticationCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    /**
     * Shows nothing, unlike the library; only records this prompt.
     */
    public void authenticate(PromptInfo info) {
        shown = this;
    }

    /**
     * The device's answer to the prompt on screen: recognized, or an error code; false when no
     * prompt is shown.
     */
    public static boolean answerShownPrompt(boolean recognized, int errorCode) {
        final BiometricPrompt prompt = shown;
        if (prompt == null) {
            return false;
        }
        shown = null;
        prompt.executor.execute(() -> {
            if (recognized) {
                prompt.callback.onAuthenticationSucceeded(new AuthenticationResult());
            } else {
                prompt.callback.onAuthenticationError(errorCode, "");
            }
        });
        return true;
    }

    public static class AuthenticationResult {
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static class PromptInfo {
        PromptInfo() {
        }

        public static class Builder {
            public Builder setTitle(CharSequence title) {
                return this;
            }

            public Builder setNegativeButtonText(CharSequence text) {
                return this;
            }

            /**
             * No title or negative-text check; the library throws IllegalArgumentException without
             * them.
             */
            public PromptInfo build() {
                return new PromptInfo();
            }
        }
    }
}
