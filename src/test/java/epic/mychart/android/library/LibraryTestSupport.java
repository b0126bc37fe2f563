package epic.mychart.android.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.utilities.PreferenceStore;
import stubs.server.StubServer;

/**
 * The library as the app starts it, pointed at the stand-in portal server, and a screen of the app
 * that signs in through the api (as the app's login screen does).
 */
public final class LibraryTestSupport {
    /**
     * The account the server knows; the passcode set-up reuses PASSWORD as the just-verified
     * password.
     */
    public static final String USER = "alex";
    public static final String PASSWORD = "onechart1";

    private LibraryTestSupport() {
    }

    /**
     * Starts the library on this test's Application (the process-wide start refuses a second
     * Application, as a test runner makes) and points its server and directory settings at the
     * stand-in server.
     */
    public static String startLibrary() throws Exception {
        String base = StubServer.start();
        // Clearing the private singleton by reflection lets onCreate build a fresh manager;
        // renaming that field breaks every test at this line.
        Field instance = MyChartManager.class.getDeclaredField("sMyChartManager");
        instance.setAccessible(true);
        instance.set(null, null);
        // Otherwise session state from an earlier test would carry into this one.
        AppSession.clear();
        RuntimeEnvironment.getApplication().onCreate();
        // Written after the start so these values replace whatever it stored; the server URL ends
        // in a slash, as the directory's entries do.
        PreferenceStore.putString(MyChartManager.sPrefKeyCustomServer, base + "/MyChart/");
        PreferenceStore.putString(MyChartManager.sPrefKeyPhoneBook, base + "/directory/orginfo.xml");
        return base;
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    public static void await(BooleanSupplier condition) {
        // A fixed 15-second limit: a condition that never holds fails with "timed out" instead of
        // hanging the run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Robolectric runs main-looper work only when idled, so callbacks posted from the
            // server threads run here.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the wait rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** A screen of the app that asks the library to sign in and keeps the results it gets. */
    public static class LoginScreen extends Fragment implements WPAPIAuthentication.IWPOnLoginListener {
        /**
         * Codes and intents are added in pairs, so the same index in each list is the same result.
         */
        public final List<Integer> resultCodes = new ArrayList<>();
        public final List<Intent> results = new ArrayList<>();

        @Override
        @SuppressWarnings("deprecation")
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every result is recorded whatever its request code, so callers count from the size
            // before they act.
            super.onActivityResult(requestCode, resultCode, data);
            resultCodes.add(resultCode);
            results.add(data);
        }

        @Override
        public FragmentActivity getFragmentActivity() {
            return getActivity();
        }

        @Override
        public Fragment getFragment() {
            return this;
        }

        /** Waits for the next result of a sign-in and returns its code. */
        public int awaitResult() {
            // Counting from the size at call time keeps an earlier result from being taken as the
            // awaited one.
            int count = resultCodes.size();
            await(() -> resultCodes.size() > count);
            return resultCodes.get(count);
        }

        public Intent lastResult() {
            // Throws if no result has arrived yet.
            return results.get(results.size() - 1);
        }
    }

    public static LoginScreen showLoginScreen() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        LoginScreen screen = new LoginScreen();
        // commitNow attaches the fragment at once, so getActivity is non-null when the library
        // asks for it.
        controller.get().getSupportFragmentManager().beginTransaction().add(screen, "login").commitNow();
        return screen;
    }

    /** Signs the user in with the password and waits for the result code. */
    public static int signIn(LoginScreen screen, String username, String password) {
        int count = screen.resultCodes.size();
        // Request code 1 here; the passcode and biometric calls use 2 and 3, but results are
        // recorded regardless of it.
        WPAPIAuthentication.login(screen, username, password, 1);
        await(() -> screen.resultCodes.size() > count);
        return screen.resultCodes.get(count);
    }
}
