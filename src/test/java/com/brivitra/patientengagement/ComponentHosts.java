package com.brivitra.patientengagement;

import android.content.Intent;

import androidx.fragment.app.Fragment;


import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;

import static org.robolectric.Shadows.shadowOf;

/** Shows component fragments in the library's component host, as the app does. */
public final class ComponentHosts {
    private ComponentHosts() {
    }

    /** A host showing the fragment, as an intent from ComponentActivity.createIntent starts it. */
    public static ComponentActivity start(Fragment fragment) {
        return start(ComponentActivity.createIntent(RuntimeEnvironment.getApplication(), fragment));
    }

    public static ComponentActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible. The fragment
        // transaction it commits runs later unless it is executed here, and until then fragmentOf
        // would find nothing.
        ComponentActivity host = Robolectric.buildActivity(ComponentActivity.class, intent).setup().get();
        host.getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    /** The host showing what a host launched last: itself for a drill-down, else the host it started. */
    public static ComponentActivity next(ComponentActivity from) {
        // Reading the next started intent also removes it from the queue, so each launch is seen
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent != null) {
            return start(intent);
        }
        // No activity was started, so the drill-down was committed in this host; run it before
        // returning the host.
        from.getSupportFragmentManager().executePendingTransactions();
        return from;
    }

    /** The patient's hospital stay 9001 (the stand-in record's encounter), as the library reports it. */
    public static EncounterContext hospitalStay(TestSession session) {
        IPEEncounter stay = new IPEEncounter() {
            @Override public String getIdentifier() { return "9001"; }
            @Override public String getUniversalIdentifier() { return "UCI-9001"; }
            @Override public String getWebServiceUrl(UrlType urlType) { return null; }
        };
        // The stay is registered as the first patient's only encounter before its context is asked
        // for.
        ContextProvider.get().updateEncounters(session.organization, session.user, session.patients.get(0), Collections.singletonList(stay));
        return ContextProvider.get().getContext(session.organization, session.user, session.patients.get(0), stay);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragmentOf(ComponentActivity host) {
        // The cast is unchecked, so a wrong T fails at the caller's assignment. An empty container
        // gives null.
        return (T) host.getSupportFragmentManager().findFragmentById(R.id.wp_component_container);
    }
}
