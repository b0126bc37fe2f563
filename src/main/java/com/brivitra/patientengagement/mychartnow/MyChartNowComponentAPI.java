/*
 * Implements the MyChartNow component interface. It fetches a patient's activity data through the
 * web service provider and keeps each result in an in-memory cache keyed by PatientContext that
 * expires after one minute. From that data it builds feature descriptors and activity titles, and
 * it also produces fragments and deep-link URLs for callers. Every fragment getter that takes a
 * PatientContext is gated by hasAccessForMyChartNow. The cache, onboarding URL and has-shown flag
 * hold per-patient state, and onPatientContextChanged resets all three together.
 */
package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.fragments.ClassicFragmentFactory;
import com.brivitra.patientengagement.mychartnow.fragments.FullscreenFragmentFactory;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowFragment;
import com.brivitra.patientengagement.mychartnow.fragments.SwitcherFactory;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowActivity;
import com.brivitra.patientengagement.mychartnow.models.ActivityType;
import com.brivitra.patientengagement.mychartnow.models.ItemFeedTheme;
import com.brivitra.patientengagement.mychartnow.models.NowContextType;
import com.brivitra.patientengagement.mychartnow.models.NowActivityData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyChartNowComponentAPI implements IMyChartNowComponentAPI {
    /**
     * Keyed by PatientContext, so hits depend on that type's equals and hashCode; entries are
     * written only by putCached and dropped on expiry or patient change.
     */
    private HashMap<PatientContext, CacheEntry> cache = new HashMap<>();
    private boolean hasShown = false;
    private String onboardingUrl = "";

    /**
     * A null context, a missing entry and an expired entry all return null, which callers treat as
     * a miss. An expired entry is removed here, so stale data is never returned twice.
     */
    private NowActivityData getCached(PatientContext context) {
        if (context == null) return null;
        CacheEntry cached = cache.get(context);
        if (cached == null) return null;
        if (cached.isExpired()) {
            cache.remove(context);
            return null;
        }
        return cached.getValue();
    }

    /**
     * A null or blank mode counts as supported. Any other mode is lowercased before matching, so
     * "TeleHealth" becomes "telehealth" and passes, while "video" returns false.
     */
    private static Boolean isSupportedMode(String mode) {
        if (StringUtils.isNullOrWhiteSpace(mode)) return true;
        mode = mode.toLowerCase();
        switch (mode) {
            case "telehealth":
                return true;
            case "wb_questionnaires":
                return true;
            case "wb_continuingcare":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns an empty list, never null, whenever the data, encounter, bedside context or activity
     * list is missing. The context must be non-null here, because it is dereferenced as soon as an
     * encounter exists.
     */
    private ArrayList<String> collectActivityDescriptors(NowActivityData activities, PatientContext context) {
        ArrayList<String> featureActivityDescriptors = new ArrayList<>();
        if (activities == null) return featureActivityDescriptors;
        NowEncounter currentEncounter = activities.getEncounter();
        if (currentEncounter == null) return featureActivityDescriptors;
        // The encounter is registered with ContextProvider first so that the getContext call just
        // below can resolve a bedside context for it.
        ContextProvider.get().updateEncounters(context.getOrganization(), context.getUser(), context.getPatient(), Collections.singletonList(currentEncounter));

        BedsideContext currentBedsideContext = ContextProvider.get().getContext(context.getOrganization(), context.getUser(), context.getPatient(), currentEncounter);
        if (currentBedsideContext == null) return featureActivityDescriptors;

        ArrayList<NowActivity> acts = currentEncounter.getActivities();
        if (acts == null) return featureActivityDescriptors;

        // Null activities and null types are skipped. A descriptor is added only when the type
        // passes security for this bedside context, and two activities of the same type add the
        // same descriptor twice.
        for (NowActivity itemActivity : acts) {
            if (itemActivity == null) continue;
            ActivityType type = itemActivity.getActivityType();
            if (type == null) continue;
            if (type.hasSecurityForEncounter(currentBedsideContext)) {
                String feature = ActivityType.getFeatureActivityDescriptor(itemActivity.getActivityType());
                if (feature != null) {
                    featureActivityDescriptors.add(feature);
                }
            }
        }
        return featureActivityDescriptors;
    }

    /**
     * Storing always creates a new entry, which restarts the one-minute timer. A null response is
     * stored too, but getCached reads it back as null, so the next load requests it again.
     */
    private void putCached(PatientContext context, NowActivityData activities) {
        CacheEntry cached = cache.get(context);
        if (cached != null) {
            cache.remove(context);
        }
        cache.put(context, new CacheEntry(activities));
    }


    /**
     * On a cache hit the listener is called synchronously, before this method returns. On a miss
     * the result is cached before it is forwarded. Errors go straight to errorListener, and
     * nothing is cached for them.
     */
    public void loadActivities(final PatientContext context, final OnWebServiceCompleteListener<NowActivityData> completeListener, OnWebServiceErrorListener errorListener) {
        NowActivityData activities = getCached(context);
        if (activities != null) {
            completeListener.onWebServiceComplete(activities);
            return;
        }
        NowWebServiceProvider.getInstance().getNowActivities(context, true)
                .setCompleteListener(new OnWebServiceCompleteListener<NowActivityData>() {
                    @Override
                    public void onWebServiceComplete(NowActivityData nowActivityData) {
                        putCached(context, nowActivityData);
                        completeListener.onWebServiceComplete(nowActivityData);
                    }
                })
                .setErrorListener(errorListener).run();
    }

    @Override
    public void getMyChartNowActivities(final PatientContext context, final OnMyChartNowActivitiesLoaded listener) {
        // Without a patient and a user the listener gets null rather than an empty list, since the
        // descriptor path dereferences both.
        if (context == null || context.getPatient() == null || context.getUser() == null) {
            listener.myChartNowActivitiesLoaded(null);
            return;
        }
        loadActivities(context, new OnWebServiceCompleteListener<NowActivityData>() {
            @Override
            public void onWebServiceComplete(NowActivityData nowActivityData) {
                listener.myChartNowActivitiesLoaded(collectActivityDescriptors(nowActivityData, context));
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // The patient's now-context id selects a NowContextType whose generic error
                // message is reported. A blank or unrecognised id reports 0 instead.
                String contextId = context.getPatient().getNowContextId();
                NowContextType err = null;
                if (!StringUtils.isNullOrWhiteSpace(contextId)) {
                    err = NowContextType.getValueFromString(contextId);
                }
                listener.myChartNowActivitiesError(err != null ? err.getGenericErrorMessage() : 0);
            }
        });
    }

    @Override
    public List<String> getMyChartNowAvailableContexts() {
        ArrayList<String> contextIds = new ArrayList<>();
        // Yields the string form of every NowContextType except None, in enum declaration order.
        for (NowContextType contextType : NowContextType.values()) {
            if (contextType == NowContextType.None) {
                continue;
            }

           contextIds.add(NowContextType.getStringFromValue(contextType));
        }

        return contextIds;
    }

    @Override
    public Fragment getMyChartNowClassicFragment(PatientContext context) {
        // Any result other than ACCESS_ALLOWED, whether from a missing patient or a blank context
        // id, yields no fragment.
        if (hasAccessForMyChartNow(context) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return ClassicFragmentFactory.newInstance(context);
    }

    @Override
    public Intent getMyChartNowDeepLinkIntent(Context context, Map<String, String> params) {
        // Returns null if there is no Android context, if no URL can be built, or if the
        // DeepLinkManager component is unavailable.
        if (context == null) {
            return null;
        }
        String deepLinkUrl = getMyChartNowDeepLinkURL(params);
        if (deepLinkUrl == null) {
            return null;
        }
        IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkComponentAPI == null) {
            return null;
        }
        return deepLinkComponentAPI.makeIntentForActivity(deepLinkUrl, context);
    }

    @Override
    public String getMyChartNowDeepLinkURL(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        String deepLinkUrl = params.get("redirecturi");
        if (StringUtils.isNullOrWhiteSpace(deepLinkUrl)) {
            // The params are copied so that removing mode here leaves the caller's map unchanged.
            HashMap<String, String> epicParams = new HashMap<>(params);
            String mode = epicParams.get("mode");
            epicParams.remove("mode");

            String deepLinkOrganizationKey = "telehealth".equalsIgnoreCase(mode) ? "fdiredirect" : null;

            if (deepLinkOrganizationKey == null) {
                return null;
            }
            IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (deepLinkComponentAPI == null) {
                return null;
            }
            deepLinkUrl = deepLinkComponentAPI.constructEpicHttpDeepLinkUrl(deepLinkOrganizationKey, epicParams);
        }
        // Mode is read again from the original params, because it was removed from the copy. The
        // check applies to both branches, so {redirecturi: X, mode: video} still returns null.
        String mode = params.get("mode");
        if (!isSupportedMode(mode)) {
            return null;
        }
        return deepLinkUrl;
    }

    @Override
    public Fragment getMyChartNowFullscreenFragment(PatientContext context) {
        if (hasAccessForMyChartNow(context) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return FullscreenFragmentFactory.newInstance(context);
    }

    @Override
    public Fragment getMyChartNowFullscreenFragment(PatientContext patientContext, String activityToShow, boolean shouldShowWelcome) {
        if (hasAccessForMyChartNow(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return FullscreenFragmentFactory.newInstance(patientContext, activityToShow, shouldShowWelcome);
    }

    @Override
    public boolean getMyChartNowHasShownForCurrPatient() {
        return hasShown;
    }

    @Override
    public int getMyChartNowIcon(String context) {
        // An unrecognised context string gives icon 0.
        NowContextType contextType = NowContextType.getValueFromString(context);
        return contextType == null ? 0 : contextType.getIcon();
    }

    @Override
    public IMyChartNowItemFeedTheme getMyChartNowItemFeedTheme(String contextId) {
        return new ItemFeedTheme(contextId);
    }

    @Override
    public String getMyChartNowOnboardingURL() {
        return onboardingUrl;
    }

    @Override
    public CharSequence getMyChartNowOtherActivityListTitle(Context applicationContext, String context) {
        NowContextType contextType = NowContextType.getValueFromString(context);
        // Returns null for an unrecognised context string. Otherwise the enum supplies the title,
        // using the given Android context.
        return contextType == null ? null : contextType.getOtherActivityListTitle(applicationContext);
    }

    @Override
    public IMyChartNowSwitcher getMyChartNowSwitcherFragment(EncounterContext encounterContext, String activityDescription) {
        // The free-text activity description is mapped to an ActivityType before the switcher is
        // created.
        return SwitcherFactory.create(encounterContext, ActivityType.enumFromActivity(activityDescription));
    }

    @Override
    public Fragment getMyChartNowWidgetFragment(PatientContext context) {
        if (hasAccessForMyChartNow(context) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return MyChartNowFragment.newInstance(context);
    }

    @Override
    public void getTitleForMyChartNowActivity(final Context applicationContext, PatientContext patientContext, final String activity, final OnWebServiceCompleteListener<String> listener) {
        // With a null context or a null activity the method returns without ever calling the
        // listener.
        if (patientContext == null || activity == null) {
            return;
        }
        if (patientContext instanceof EncounterContext) {
            // An EncounterContext is replaced by the context ContextProvider returns for the same
            // organization, user and patient. Loading and the cache lookup then use that context
            // rather than the encounter.
            patientContext = ContextProvider.get().getContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient());
        }
        final ActivityType activityType = ActivityType.enumFromActivity(activity);
        final PatientContext finalPatientContext = patientContext;
        loadActivities(patientContext, new OnWebServiceCompleteListener<NowActivityData>() {
            @Override
            public void onWebServiceComplete(NowActivityData activities) {
                if (activities == null || activities.getEncounter() == null || activities.getEncounter().getActivities() == null) {
                    listener.onWebServiceComplete(null);
                    return;
                }
                // The first activity whose type matches supplies the title. A result is delivered
                // only after loading, and missing data, no match and a web service error each
                // complete with null.
                for (NowActivity activity1 : activities.getEncounter().getActivities()) {
                    if (activity1.getActivityType() == activityType) {
                        String result = activity1.getTitle(applicationContext, finalPatientContext);
                        listener.onWebServiceComplete(result);
                        return;
                    }
                }
                listener.onWebServiceComplete(null);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                listener.onWebServiceComplete(null);
            }
        });
    }

    @Override
    public ComponentAccessResult hasAccessForMyChartNow(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (StringUtils.isNullOrWhiteSpace(patientContext.getPatient().getNowContextId())) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public synchronized void invalidateFeatureBadge(Context applicationContext, EncounterContext encounter, String activityDescriptor) {
        Intent intent = new Intent("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED");
        intent.putExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ENCOUNTER", encounter);
        intent.putExtra("MyChartNowComponentAPI#MCN_BADGE_INVALIDATED_KEY_ACTIVITY", activityDescriptor);
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

    @Override
    public void onPatientContextChanged() {
        // Clears every cached patient, not just the current one, then resets the onboarding URL
        // and the has-shown flag.
        cache.clear();
        setMyChartNowOnboardingURL("");
        setMyChartNowHasShownForCurrPatient(false);
    }

    @Override
    public void setMyChartNowHasShownForCurrPatient(boolean value) {
        hasShown = value;
    }

    @Override
    public void setMyChartNowOnboardingURL(String value) {
        onboardingUrl = value;
    }

    // Cached activity data, considered stale after one minute.
    private class CacheEntry {
        private NowActivityData value;
        /**
         * Set once at construction, so refreshing data means replacing the entry.
         */
        private Long createdAt;

        CacheEntry(NowActivityData value) {
            this.value = value;
            this.createdAt = System.currentTimeMillis();
        }

        NowActivityData getValue() {
            return value;
        }

        boolean isExpired() {
            // An entry is stale only when strictly more than 60000 ms have passed since creation.
            // Created at 1000 ms, it is still valid at 61000 ms, since the difference is exactly
            // 60000, and expired at 61001 ms.
            return (System.currentTimeMillis() - createdAt) > 1000 * 60;
        }

    }
}
