package com.brivitra.patientengagement.infectioncontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.ComponentHosts;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import epic.mychart.android.library.LibraryTestSupport;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.utilities.AppSession;
import epic.mychart.android.library.webapp.Parameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library started and signed in to the stand-in server as the app does (alex, who also sees
 * Sam's record by proxy), and the steps the COVID status and Now tests share.
 */
public final class CovidTestSupport {
    private CovidTestSupport() {
    }

    public static void signIn() throws Exception {
        // Clears any redirect left by breakServer, so sign-in reaches the real paths.
        MyChartManager.setRedirectToHomeUrl(null);
        LibraryTestSupport.startLibrary();
        assertEquals(Activity.RESULT_OK, LibraryTestSupport.signIn(LibraryTestSupport.showLoginScreen(), LibraryTestSupport.USER, LibraryTestSupport.PASSWORD));
    }

    /** The signed-in user's context for one of the patients (0: alex, 1: Sam by proxy). */
    public static PatientContext patient(int index) {
        return ContextProvider.get().getContext(AppSession.getWebServer(), AppSession.getCurrentUser(), AppSession.getPatientForIndex(index));
    }

    public static IInfectionControlComponentAPI covid() {
        return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
    }

    public static IAuthenticationComponentAPI.IRestrictedAccessToken statusToken() {
        return ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class)
                .getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
    }

    /** Turns a feature bit of the sign-in's answer on or off (key: "keep_features2020", ...). */
    public static void setFeature(String key, long bit, boolean on) {
        // The stored value must be a Long, or the cast fails. E.g. bits 0b101 with bit 0b100 off
        // gives 0b001.
        long bits = (Long) AppSession.getValue(key);
        AppSession.put(key, on ? bits | bit : bits & ~bit);
    }

    /** The security points the server gave the patient, for a test to change. */
    @SuppressWarnings("unchecked")
    public static List<String> securityPoints(int patient) throws Exception {
        // Reads the private field by reflection and returns the patient's own list. Changes made
        // to it alter later access checks.
        Field points = PatientAccess.class.getDeclaredField("securityPoints");
        points.setAccessible(true);
        return (List<String>) points.get(AppSession.getPatientForIndex(patient));
    }

    /** Sends the patients' web service calls to a path the server doesn't answer (null: back). */
    public static void breakServer(boolean broken) {
        // Null restores the normal paths.
        MyChartManager.setRedirectToHomeUrl(broken ? stubs.server.StubServer.baseUrl() + "/Elsewhere/" : null);
    }

    /** Opens the COVID status screen as the app does: the component API's fragment in the component host. */
    public static ComponentActivity openStatus(int patient) {
        ComponentActivity host = ComponentHosts.start(covid().makeCovidStatusFragment(patient(patient), "COVID-19"));
        await(() -> host.findViewById(R.id.wp_covid_status_card_patient_name) != null);
        return host;
    }

    public static View screen(Activity host) {
        return host.findViewById(epic.mychart.android.library.R.id.wp_component_container);
    }

    /** The portal page a started intent opens: its mode and query, e.g. "questionnaire?id=X". */
    public static String page(Intent intent) {
        // Needs both extras, or this throws. Each parameter is appended as name=value, the first
        // after "?" and the rest after "&".
        StringBuilder page = new StringBuilder(intent.getStringExtra(FeatureWebViewActivity.EXTRA_MODE));
        ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
        for (int i = 0; i < parameters.size(); i++) {
            page.append(i == 0 ? "?" : "&").append(parameters.get(i).getName()).append('=').append(parameters.get(i).getValue());
        }
        return page.toString();
    }

    /** The local broadcasts of this action from now on. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> received = new ArrayList<>();
        // The receiver is never unregistered, so the returned list keeps filling for the rest of
        // the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Runs the main looper (its clock included) until the condition holds; web services answer on other threads. */
    public static void await(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time. Each round advances the looper clock by 100 ms
        // and sleeps 5 ms so other threads can deliver.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown text view under root whose text starts with this text, or null. */
    public static TextView findText(View root, String text) {
        // The search is depth-first in child order, matching only shown views by prefix.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text under root that starts with this text (or the row it is in). */
    public static void click(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" shown");
        }
        // Climbs to the nearest clickable ancestor. If there is none, the topmost view is tapped.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
    public static void clickDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be an AlertDialog of either kind, or the cast fails.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
