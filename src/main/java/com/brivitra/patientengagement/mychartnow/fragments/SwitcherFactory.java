/*
 * Supplies the Encounter/Patient switch that other components embed. create hands out a new
 * SwitcherFragment for any non-null encounter context and activity type. The fragment keeps the
 * selected side in currentContext, restores it from saved state in onCreate and checks the
 * matching radio button when its view is made. On a user change it records the new side. It then
 * reports the change to its parent fragment or, failing that, to its context, whichever implements
 * OnMyChartNowContextSwitchListener.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.ActivityType;

/**
 * The switch other components show on an encounter's screen (test results, care team) between this
 * encounter's data and all of the patient's. It starts on the encounter and tells its parent
 * fragment (an OnMyChartNowContextSwitchListener) of each switch.
 */
public class SwitcherFactory {
    /**
     * No instances; everything goes through the static create.
     */
    private SwitcherFactory() {
    }

    /** Null for an unknown activity type. */
    public static IMyChartNowComponentAPI.IMyChartNowSwitcher create(EncounterContext encounterContext, ActivityType activityType) {
        // Returns null only when an argument is null; any non-null pair gets a fresh
        // SwitcherFragment.
        if (encounterContext == null || activityType == null) {
            return null;
        }
        return new SwitcherFragment();
    }

    public static class SwitcherFragment extends Fragment implements IMyChartNowComponentAPI.IMyChartNowSwitcher {
        private static final String KEY_CURRENT_CONTEXT = ".mychartnow.fragments.SwitcherFactory.KEY_CURRENT_CONTEXT";
        /**
         * A new switcher starts on the encounter; onCreate overwrites this only when restoring
         * saved state.
         */
        private MyChartNowSwitcherContext currentContext = MyChartNowSwitcherContext.Encounter;

        @Override
        public MyChartNowSwitcherContext getCurrentContext() {
            return currentContext;
        }

        @Override
        public Fragment getFragment() {
            return this;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // onCreate runs before onCreateView, so the restored side is already in place when
                // the radio group is checked.
                currentContext = (MyChartNowSwitcherContext) savedInstanceState.getSerializable(KEY_CURRENT_CONTEXT);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RadioGroup group = (RadioGroup) inflater.inflate(R.layout.wp_mychart_now_switcher, container, false);
            // The initial check happens before the listener is attached, so it does not fire
            // onSwitched.
            group.check(currentContext == MyChartNowSwitcherContext.Encounter ? R.id.mychart_now_switcher_encounter : R.id.mychart_now_switcher_patient);
            // Any checked id other than the encounter button counts as Patient.
            group.setOnCheckedChangeListener((radioGroup, checkedId) -> onSwitched(checkedId == R.id.mychart_now_switcher_encounter
                    ? MyChartNowSwitcherContext.Encounter : MyChartNowSwitcherContext.Patient));
            return group;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The enum is stored as a Serializable and cast back in onCreate.
            outState.putSerializable(KEY_CURRENT_CONTEXT, currentContext);
        }

        private void onSwitched(MyChartNowSwitcherContext context) {
            // Ignores a repeat of the current side, so listeners hear only real changes.
            if (context == currentContext) {
                return;
            }
            currentContext = context;
            // The parent fragment takes precedence over the context; if neither implements the
            // listener, the change is recorded but reported to nobody.
            if (getParentFragment() instanceof IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) {
                ((IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) getParentFragment()).onSwitchContext(context);
            } else if (getContext() instanceof IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) {
                ((IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) getContext()).onSwitchContext(context);
            }
        }
    }
}
