/*
 * Declares the bedside component's operations: loading the patient's encounter activities,
 * building its classic, fullscreen, widget and switcher screens, deep-link intents and URLs, icons
 * and themes by context id, and a per-patient shown flag. Loading and title lookup are
 * asynchronous, so results reach OnMyChartNowActivitiesLoaded or an OnWebServiceCompleteListener
 * instead of a return value. A screen moves between the Patient and Encounter contexts through
 * IMyChartNowSwitcher and OnMyChartNowContextSwitchListener.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.List;
import java.util.Map;

/**
 * The bedside (hospital stay) component: the patient's current encounter and its activities.
 */
public interface IMyChartNowComponentAPI extends IComponentAPI {

    interface OnMyChartNowActivitiesLoaded {
        void myChartNowActivitiesLoaded(List<String> activities);

        /**
         * The failure is reported as an int message id, not as text.
         */
        void myChartNowActivitiesError(int errorMessageId);
    }

    /** The colours of the component's feed items for one context. */
    interface IMyChartNowItemFeedTheme {
    }

    /** Whether a screen shows the patient's whole record or the current encounter's. */
    enum MyChartNowSwitcherContext {
        Patient,
        Encounter
    }

    /** The control that switches a screen between the patient and encounter contexts. */
    interface IMyChartNowSwitcher {
        MyChartNowSwitcherContext getCurrentContext();

        Fragment getFragment();
    }

    interface OnMyChartNowContextSwitchListener {
        void onSwitchContext(MyChartNowSwitcherContext context);
    }

    /**
     * The result comes back through the listener's loaded or error method, not as a return value.
     */
    void getMyChartNowActivities(PatientContext context, OnMyChartNowActivitiesLoaded listener);

    List<String> getMyChartNowAvailableContexts();

    Fragment getMyChartNowClassicFragment(PatientContext context);

    Intent getMyChartNowDeepLinkIntent(Context context, Map<String, String> params);

    String getMyChartNowDeepLinkURL(Map<String, String> params);

    Fragment getMyChartNowFullscreenFragment(PatientContext context);

    /**
     * This overload also names an activity to open and whether to show a welcome.
     */
    Fragment getMyChartNowFullscreenFragment(PatientContext context, String activityToShow, boolean shouldShowWelcome);

    boolean getMyChartNowHasShownForCurrPatient();

    /**
     * Paired with the getter above; onPatientContextChanged is declared alongside for a change of
     * patient.
     */
    void setMyChartNowHasShownForCurrPatient(boolean value);

    int getMyChartNowIcon(String context);

    IMyChartNowItemFeedTheme getMyChartNowItemFeedTheme(String contextId);

    String getMyChartNowOnboardingURL();

    void setMyChartNowOnboardingURL(String value);

    CharSequence getMyChartNowOtherActivityListTitle(Context context, String contextId);

    IMyChartNowSwitcher getMyChartNowSwitcherFragment(EncounterContext encounterContext, String activityDescription);

    Fragment getMyChartNowWidgetFragment(PatientContext context);

    /**
     * The title goes to the listener instead of being returned.
     */
    void getTitleForMyChartNowActivity(Context context, PatientContext patientContext, String activity, OnWebServiceCompleteListener<String> listener);

    ComponentAccessResult hasAccessForMyChartNow(PatientContext patientContext);

    void invalidateFeatureBadge(Context context, EncounterContext encounter, String activityDescriptor);

    void onPatientContextChanged();
}
