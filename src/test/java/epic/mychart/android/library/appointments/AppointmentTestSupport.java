package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.LibraryTestSupport;

import static org.junit.Assert.assertEquals;

/**
 * The library signed in as the app's user against the stand-in portal server, and helpers that
 * read and tap a screen as the user does.
 */
public final class AppointmentTestSupport {
    /**
     * Holds static helpers only; no instances.
     */
    private AppointmentTestSupport() {
    }

    /** Starts the library and signs the user in through the api, as the app's login screen does. */
    public static void signIn() throws Exception {
        LibraryTestSupport.startLibrary();
        // RESULT_OK from the login screen means sign-in finished.
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(LibraryTestSupport.showLoginScreen(),
                LibraryTestSupport.USER, LibraryTestSupport.PASSWORD));
    }

    /** Starts the screen of the intent the library made. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A launch(Intent intent) throws ClassNotFoundException {
        // Unchecked cast: the caller's type must match the class the intent names, or the call
        // site throws ClassCastException.
        Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the screen is shown when returned.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** Lays the view out on a tall screen, so every row of a list is made. */
    public static void layOut(View view) {
        // An exact 1080 by 20000 pixel layout makes the recycler view bind every row instead of
        // only those that fit a phone screen. Rows beyond 20000 pixels would still not be made.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /** The texts the user sees under the view, in order. */
    public static List<String> texts(View view) {
        // Lays out the root first, so rows added since the last call are measured and collected.
        layOut(view.getRootView());
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree; GONE and INVISIBLE are both skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels do not shift indexes.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits until the screen shows the text. */
    public static void awaitText(View view, String text) {
        LibraryTestSupport.await(() -> texts(view).contains(text));
    }

    /** Taps the visible view showing the text. */
    public static void tap(View view, String text) {
        View found = find(view, text);
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(view));
        }
        // the row or button that takes the tap: the view itself or its nearest clickable parent
        while (!found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
        // Runs the work the click posted to the main thread before returning.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        layOut(view.getRootView());
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact match only; the first one in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the dialog shown last. */
    public static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    /** Answers the dialog shown last with its positive button. */
    public static void confirmLastDialog() {
        // Throws if no dialog has been shown yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks the item of the list dialog shown last. */
    public static void chooseInLastDialog(int item) {
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static String string(int id, Object... args) {
        // The args fill the string's format placeholders.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
