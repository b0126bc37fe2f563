/*
 * Hosts the core's fragments in tests inside a single FrameLayout. show adds a fragment to that
 * container, and IComponentHost calls are recorded in public fields for tests to assert on instead
 * of performing navigation. Both web-service failure handlers return false.
 */
package com.brivitra.patientengagement.core;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;
import java.util.List;

/** A component host for the core's fragments and views under test: it records what they launch. */
public class TestHostActivity extends FragmentActivity implements IComponentHost {
    /**
     * Generated once when the class loads, so tests and show use the same container id for the
     * whole run.
     */
    public static final int CONTAINER = View.generateViewId();
    /**
     * launched and navigations are appended together, so the same index pairs a fragment with its
     * navigation type.
     */
    public final List<Fragment> launched = new ArrayList<>();
    public final List<NavigationType> navigations = new ArrayList<>();
    /**
     * Stays null until closeComponentFragment is called, so a test can tell "not closed" apart
     * from any result code.
     */
    public Integer closedWith;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any fragment view is
        // inflated.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setContentView(container);
    }

    public void show(Fragment fragment) {
        // commitNow makes the fragment's view exist when show returns, so callers can use
        // requireView right away.
        getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment).commitNow();
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType) {
        launched.add(fragment);
        navigations.add(navigationType);
    }

    @Override
    public void launchComponentFragment(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        // Shared elements are dropped; the call is recorded like the plain launch.
        launchComponentFragment(fragment, navigationType);
    }

    @Override public void closeComponentFragment(int resultCode) { closedWith = resultCode; }
    @Override public void setComponentTitle(String title) { setTitle(title); }
    /**
     * Returning false tells callers that the host does not handle the failure.
     */
    @Override public boolean handleWebServiceTaskFailed(WebServiceFailedException exception) { return false; }
    @Override public boolean handleWebServiceTaskFailedAndClose(WebServiceFailedException exception) { return false; }
    @Override public void setAllowPopUpInterruptions(boolean allow) { }
}
